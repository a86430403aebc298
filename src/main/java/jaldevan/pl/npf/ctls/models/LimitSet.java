/*
 * Describes one set of contactless limits tied to a currency code, mapped by Simple XML and also
 * Serializable. Limits and the currency exponent are byte arrays converted by ByteArrayConverter.
 * Optional elements start as empty arrays, so when they are absent from the XML their getters
 * return zero-length arrays instead of null. Required array elements have no default and stay null
 * until they are set or deserialized.
 */
package jaldevan.pl.npf.ctls.models;

import java.io.Serializable;

import jaldevan.pl.npf.utils.ByteArrayConverter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.convert.Convert;

public class LimitSet implements Serializable {
    @Element
    private String currencyCode;

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * When this element is missing, the getter returns the empty default, meaning no program id is
     * present.
     */
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] appProgramId = new byte[0];

    public byte[] getAppProgramId() {
        return appProgramId;
    }

    public void setAppProgramId(byte[] appProgramId) {
        this.appProgramId = appProgramId;
    }

    /**
     * This int and the two flag ints below are stored exactly as given, with no range check.
     */
    @Element
    private int appSelectionIndicator;

    public int getAppSelectionIndicator() {
        return appSelectionIndicator;
    }

    public void setAppSelectionIndicator(int appSelectionIndicator) {
        this.appSelectionIndicator = appSelectionIndicator;
    }

    @Element
    private int zeroAmountAllowedFlag;

    public int getZeroAmountAllowedFlag() {
        return zeroAmountAllowedFlag;
    }

    public void setZeroAmountAllowedFlag(int zeroAmountAllowedFlag) {
        this.zeroAmountAllowedFlag = zeroAmountAllowedFlag;
    }

    @Element
    private int statusCheckAllowedFlag;

    public int getStatusCheckAllowedFlag() {
        return statusCheckAllowedFlag;
    }

    public void setStatusCheckAllowedFlag(int statusCheckAllowedFlag) {
        this.statusCheckAllowedFlag = statusCheckAllowedFlag;
    }

    /**
     * This required limit has no default, so on an instance built in code it stays null until the
     * setter runs. The same holds for readerCtlsFloorLimit and readerCtlsTermFloorLimit.
     */
    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] readerCVMRequiredLimit;

    public byte[] getReaderCVMRequiredLimit() {
        return readerCVMRequiredLimit;
    }

    public void setReaderCVMRequiredLimit(byte[] readerCVMRequiredLimit) {
        this.readerCVMRequiredLimit = readerCVMRequiredLimit;
    }

    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] readerCtlsFloorLimit;

    public byte[] getReaderCtlsFloorLimit() {
        return readerCtlsFloorLimit;
    }

    public void setReaderCtlsFloorLimit(byte[] readerCtlsFloorLimit) {
        this.readerCtlsFloorLimit = readerCtlsFloorLimit;
    }

    /**
     * This limit and the no-on-device and on-device variants below are optional and default to
     * zero-length arrays, so a missing element never reads back as null.
     */
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] readerCtlsTranLimit = new byte[0];

    public byte[] getReaderCtlsTranLimit() {
        return readerCtlsTranLimit;
    }

    public void setReaderCtlsTranLimit(byte[] readerCtlsTranLimit) {
        this.readerCtlsTranLimit = readerCtlsTranLimit;
    }

    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] readerCtlsTermFloorLimit;

    public byte[] getReaderCtlsTermFloorLimit() {
        return readerCtlsTermFloorLimit;
    }

    public void setReaderCtlsTermFloorLimit(byte[] readerCtlsTermFloorLimit) {
        this.readerCtlsTermFloorLimit = readerCtlsTermFloorLimit;
    }

    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] readerCtlsTranLimitNoOnDev = new byte[0];

    public byte[] getReaderCtlsTranLimitNoOnDev() {
        return readerCtlsTranLimitNoOnDev;
    }

    public void setReaderCtlsTranLimitNoOnDev(byte[] readerCtlsTranLimitNoOnDev) {
        this.readerCtlsTranLimitNoOnDev = readerCtlsTranLimitNoOnDev;
    }

    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] readerCtlsTranLimitOnDev = new byte[0];

    public byte[] getReaderCtlsTranLimitOnDev() {
        return readerCtlsTranLimitOnDev;
    }

    public void setReaderCtlsTranLimitOnDev(byte[] readerCtlsTranLimitOnDev) {
        this.readerCtlsTranLimitOnDev = readerCtlsTranLimitOnDev;
    }

    public byte getCurrencyExponent() {
        // Returns only the first byte, or 0 for an empty array, and ignores any extra bytes. If
        // null is passed to the setter, this throws NullPointerException.
        return currencyExponent.length > 0 ? currencyExponent[0] : 0;
    }

    /**
     * Keeps the caller's array by reference. With no single-byte setter, callers wrap the value
     * themselves: new byte[]{2} gives getCurrencyExponent() == 2.
     */
    public void setCurrencyExponent(byte[] currencyExponent) {
        this.currencyExponent = currencyExponent;
    }

    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] currencyExponent = new byte[0];
}
