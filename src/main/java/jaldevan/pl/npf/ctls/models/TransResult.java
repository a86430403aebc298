/*
 * Holds one transaction outcome in the public result field, alongside named codes that result may
 * take.
 */
package jaldevan.pl.npf.ctls.models;

public class TransResult {
    /**
     * Only SUCC is final and so usable as a switch case label. The EMV_ codes are plain static
     * fields and cannot serve as case labels.
     */
    public static final int SUCC = 0x00;

    /**
     * 联机批准
     */
    public static int EMV_ONLINE_APPROVED = 0x01;
    /**
     * 联机拒绝
     */
    public static int EMV_ONLINE_DENIED = 0x02;
    /**
     * 脱机批准
     */
    public static int EMV_OFFLINE_APPROVED = 0x03;
    /**
     * 脱机拒绝
     */
    public static int EMV_OFFLINE_DENIED = 0x04;
    /**
     * 终端拒绝交易，卡片返回拒绝二次交易
     */
    public static int EMV_ONLINE_CARD_DENIED = 0x05;
    /**
     * 交易被中止
     */
    public static int EMV_ABORT_TERMINATED = 0x06;
    /**
     * ARQC
     */
    public static int EMV_ARQC = 0x07;
    /**
     * simpleFlow程序结束
     */
    public static int EMV_SIMPLEFLOWEND = 0x08;

    /**
     * 交易结果
     */
    public int result;
}
