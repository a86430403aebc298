package jaldevan.pl.npf.emv.models;

/**
 * Pairs a result byte array with a one-byte AC type as a plain holder; the no-argument constructor
 * leaves result null and acType 0, and the array is stored and returned by reference.
 */
public class CompleteTransactionResult {
    private byte[] result;
    private byte acType;

    public CompleteTransactionResult() {
    }

    public CompleteTransactionResult(byte[] result, byte acType) {
        this.result = result;
        this.acType = acType;
    }

    public byte[] getResult() {
        return result;
    }

    public void setResult(byte[] result) {
        this.result = result;
    }

    public byte getAcType() {
        return acType;
    }

    public void setAcType(byte acType) {
        this.acType = acType;
    }
}
