/*
 * Holds one kernel and AID combination with its contactless limits, stored as byte arrays marked
 * for ByteArrayConverter, plus integer flags and a currency code. Values are stored as given, with
 * no checks. The kernel ID is kept as an array but read and written through a single-byte getter
 * and setter that touch only element 0, so that array must exist and hold at least one byte before
 * those are used.
 */
package jaldevan.pl.npf.ctls.models;

import jaldevan.pl.npf.utils.ByteArrayConverter;

import org.simpleframework.xml.convert.Convert;

public class CtlsCombinationList {
    @Convert(ByteArrayConverter.class)
    private byte[] kernelId;
    @Convert(ByteArrayConverter.class)
    private byte[] aid;
    @Convert(ByteArrayConverter.class)
    private byte[] ttq;
    /**
     * Flags are plain ints; any value is accepted and none is checked against a range.
     */
    private int appSelectionIndicator;
    private int zeroAmountAllowedFlag;
    private int extendedSelectionSupportFlag;
    @Convert(ByteArrayConverter.class)
    private byte[] readerCtlsTermFloorLimit;
    @Convert(ByteArrayConverter.class)
    private byte[] readerCtlsTrnsLimit;
    @Convert(ByteArrayConverter.class)
    private byte[] readerCtlsFloorLimit;
    @Convert(ByteArrayConverter.class)
    private byte[] readerCVMRequiredLimit;
    private int statusCheckSupportFlag;
    private String currencyCode;

    /**
     * Leaves every array null and every flag 0; setKernelId(byte[]) must run before getKernelId or
     * setKernelId(byte).
     */
    public CtlsCombinationList() {
    }

    /**
     * Keeps the passed arrays by reference, so the caller's arrays and this object share contents.
     */
    public CtlsCombinationList(byte[] kernelId, byte[] aid, byte[] ttq,
                               int appSelectionIndicator, int zeroAmountAllowedFlag, int extendedSelectionSupportFlag,
                               byte[] readerCtlsTermFloorLimit, byte[] readerCtlsTrnsLimit, byte[] readerCtlsFloorLimit,
                               byte[] readerCVMRequiredLimit, int statusCheckSupportFlag, String currencyCode) {
        this.kernelId = kernelId;
        this.aid = aid;
        this.ttq = ttq;
        this.appSelectionIndicator = appSelectionIndicator;
        this.zeroAmountAllowedFlag = zeroAmountAllowedFlag;
        this.extendedSelectionSupportFlag = extendedSelectionSupportFlag;
        this.readerCtlsTermFloorLimit = readerCtlsTermFloorLimit;
        this.readerCtlsTrnsLimit = readerCtlsTrnsLimit;
        this.readerCtlsFloorLimit = readerCtlsFloorLimit;
        this.readerCVMRequiredLimit = readerCVMRequiredLimit;
        this.statusCheckSupportFlag = statusCheckSupportFlag;
        this.currencyCode = currencyCode;
    }

    /**
     * Returns element 0 only: for {0x02, 0x03} it returns 0x02. An empty array throws
     * ArrayIndexOutOfBoundsException and a null one throws NullPointerException.
     */
    public byte getKernelId() {
        return this.kernelId[0];
    }

    /**
     * Writes in place instead of replacing the array, so every holder of the same array sees the
     * new byte, and the array's length stays as it was.
     */
    public void setKernelId(byte kernelIdByte) {
        this.kernelId[0] = kernelIdByte;
    }

    /**
     * Array getters return the stored arrays, not copies.
     */
    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte[] getTtq() {
        return ttq;
    }

    public void setTtq(byte[] ttq) {
        this.ttq = ttq;
    }

    public int getAppSelectionIndicator() {
        return appSelectionIndicator;
    }

    public void setAppSelectionIndicator(int appSelectionIndicator) {
        this.appSelectionIndicator = appSelectionIndicator;
    }

    public int getZeroAmountAllowedFlag() {
        return zeroAmountAllowedFlag;
    }

    public void setZeroAmountAllowedFlag(int zeroAmountAllowedFlag) {
        this.zeroAmountAllowedFlag = zeroAmountAllowedFlag;
    }

    public int getExtendedSelectionSupportFlag() {
        return extendedSelectionSupportFlag;
    }

    public void setExtendedSelectionSupportFlag(int extendedSelectionSupportFlag) {
        this.extendedSelectionSupportFlag = extendedSelectionSupportFlag;
    }

    public byte[] getReaderCtlsTermFloorLimit() {
        return readerCtlsTermFloorLimit;
    }

    public void setReaderCtlsTermFloorLimit(byte[] readerCtlsTermFloorLimit) {
        this.readerCtlsTermFloorLimit = readerCtlsTermFloorLimit;
    }

    public byte[] getReaderCtlsTrnsLimit() {
        return readerCtlsTrnsLimit;
    }

    public void setReaderCtlsTrnsLimit(byte[] readerCtlsTrnsLimit) {
        this.readerCtlsTrnsLimit = readerCtlsTrnsLimit;
    }

    public byte[] getReaderCtlsFloorLimit() {
        return readerCtlsFloorLimit;
    }

    public void setReaderCtlsFloorLimit(byte[] readerCtlsFloorLimit) {
        this.readerCtlsFloorLimit = readerCtlsFloorLimit;
    }

    public byte[] getReaderCVMRequiredLimit() {
        return readerCVMRequiredLimit;
    }

    public void setReaderCVMRequiredLimit(byte[] readerCVMRequiredLimit) {
        this.readerCVMRequiredLimit = readerCVMRequiredLimit;
    }

    public int getStatusCheckSupportFlag() {
        return statusCheckSupportFlag;
    }

    public void setStatusCheckSupportFlag(int statusCheckSupportFlag) {
        this.statusCheckSupportFlag = statusCheckSupportFlag;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Replaces the whole array, so it is the only way to set the kernel ID from scratch or change
     * its length; the getter still exposes only its first byte.
     */
    public void setKernelId(byte[] kernelId) {
        this.kernelId = kernelId;
    }
}
