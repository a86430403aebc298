/*
 * Carries the inputs of one transaction: two amounts, a sequence number, a type byte, and date and
 * time byte arrays. Plain getters and setters expose them, and a multi-line toString renders them.
 */
package jaldevan.pl.npf.ctls.models;

import java.util.Arrays;

public class TransParam {
    /**
     * 授权金额
     */
    private long ulAmntAuth;
    /**
     * 其他金额
     */
    private long ulAmntOther;
    /**
     * 交易流水号
     */
    private long ulTransNo;
    /**
     * 交易类型
     */
    private byte ucTransType;
    /**
     * 交易日期
     */
    private byte[] aucTransDate;
    /**
     * 交易时间
     */
    private byte[] aucTransTime;


    public long getUlAmntAuth() {
        return ulAmntAuth;
    }

    public void setUlAmntAuth(long ulAmntAuth) {
        this.ulAmntAuth = ulAmntAuth;
    }

    public long getUlAmntOther() {
        return ulAmntOther;
    }

    public void setUlAmntOther(long ulAmntOther) {
        this.ulAmntOther = ulAmntOther;
    }

    public long getUlTransNo() {
        return ulTransNo;
    }

    public void setUlTransNo(long ulTransNo) {
        this.ulTransNo = ulTransNo;
    }

    public byte getUcTransType() {
        return ucTransType;
    }

    public void setUcTransType(byte ucTransType) {
        this.ucTransType = ucTransType;
    }

    /**
     * Returns the stored array itself, so a caller's changes show up in this object. The date and
     * time setters likewise keep the caller's array rather than copying it.
     */
    public byte[] getAucTransDate() {
        return aucTransDate;
    }

    public void setAucTransDate(byte[] aucTransDate) {
        this.aucTransDate = aucTransDate;
    }

    public byte[] getAucTransTime() {
        return aucTransTime;
    }

    public void setAucTransTime(byte[] aucTransTime) {
        this.aucTransTime = aucTransTime;
    }

    /**
     * Puts each field on its own line and prints the byte arrays element by element through
     * Arrays.toString, so {1, 2, 3} appears as [1, 2, 3] and a null array appears as null.
     * ucTransType prints as a signed decimal, so 0x80 shows as -128.
     */
    @Override
    public String toString() {
        return "TransParam{" +
                "\nulAmntAuth=" + ulAmntAuth +
                ", \nulAmntOther=" + ulAmntOther +
                ", \nulTransNo=" + ulTransNo +
                ", \nucTransType=" + ucTransType +
                ", \naucTransDate=" + Arrays.toString(aucTransDate) +
                ", \naucTransTime=" + Arrays.toString(aucTransTime) +
                '}';
    }
}
