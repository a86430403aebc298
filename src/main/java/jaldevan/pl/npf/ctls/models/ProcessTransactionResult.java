/*
 * Pairs a TransactionPath with an ACType. The no-argument constructor leaves both null for the
 * setters to fill, while the two-argument constructor sets both at once.
 */
package jaldevan.pl.npf.ctls.models;

public class ProcessTransactionResult {
    public ProcessTransactionResult(){}

    public ProcessTransactionResult(TransactionPath path, ACType acType) {
        this.path = path;
        this.acType = acType;
    }

    public TransactionPath getPath() {
        return path;
    }

    public void setPath(TransactionPath path) {
        this.path = path;
    }

    private TransactionPath path;

    public ACType getAcType() {
        return acType;
    }

    public void setAcType(ACType acType) {
        this.acType = acType;
    }

    private ACType acType;
}
