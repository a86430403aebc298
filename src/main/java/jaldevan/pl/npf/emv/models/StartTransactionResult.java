/*
 * Holds an AC type byte and a PIN type byte for a started transaction.
 */
package jaldevan.pl.npf.emv.models;

public class StartTransactionResult {
    private byte acType;
    private byte pinType;

    /**
     * Starts acType at -1 rather than 0, so it can be told apart from a set value; pinType keeps
     * the default 0.
     */
    public StartTransactionResult() {
        this.acType = -1;
    }

    public byte getAcType() {
        return acType;
    }

    public void setAcType(byte acType) {
        this.acType = acType;
    }

    public byte getPinType() {
        return pinType;
    }

    public void setPinType(byte pinType) {
        this.pinType = pinType;
    }
}
