/*
 * Holds one contactless application's terminal configuration, read from and written to XML through
 * Simple XML annotations, with each byte array field passed through ByteArrayConverter. Elements
 * marked required = false fall back to the empty arrays the constructor sets, while the rest stay
 * null until the XML or a setter fills them. Four capability fields have two setters each, one
 * taking a whole array and one wrapping a single byte, and their getters return only the first
 * byte. makeClone makes an independent copy through a Java serialization round trip in memory.
 */
package jaldevan.pl.npf.ctls.models;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import jaldevan.pl.npf.utils.ByteArrayConverter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.convert.Convert;

public class CtlsAppData implements Serializable {

    /**
     * An element without required = false must appear in the XML, because Simple fails to read a
     * document that lacks it, so only the optional ones can rely on constructor defaults.
     */
    @Element
    private String appName;
    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] kernelId;
    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] aid;
    @Element
    private String merchantNameLocation;
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] acquirerId;
    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] appVersionNumber;
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] chipCapabilityCVMReq;
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] chipCapabilityNoCVM;
    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] holdTimeValue;
    @Element
    private String ifdSerialNo;
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] kernel2Configuration;
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] magCapabilityNoCVM;
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] magCapabilityCVMReq;
    /**
     * The required byte elements from here to tacOnline have no constructor default and stay null
     * until XML or a setter supplies them.
     */
    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] merchantCategoryCode;
    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] merchantCustomData;
    @Element
    private String merchantIdentifier;
    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] messageHoldTime;
    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] tacDefault;
    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] tacDenial;
    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] tacOnline;
    /**
     * Kept as an int rather than converted bytes, so its XML text is parsed as a number, and it
     * defaults to 0.
     */
    @Element
    private int tranCategoryCode;
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] terminalRiskMgmtData;
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] phoneMsgTable;
    /**
     * Required list of LimitSet entries; the constructor gives it no default, so it is null until
     * read or set, and toString leaves it out.
     */
    @ElementList(type = LimitSet.class)
    private List<LimitSet> limitSetList;



    /* Optional fields default to empty arrays when absent from the XML */
    public CtlsAppData() {
        // Besides covering absent elements, these non-null empty arrays let the single-byte
        // capability getters test length without a null check; with length 0 they return 0.
        acquirerId = new byte[]{};
        chipCapabilityCVMReq = new byte[]{};
        chipCapabilityNoCVM = new byte[]{};
        kernel2Configuration = new byte[]{};
        magCapabilityNoCVM = new byte[]{};
        magCapabilityCVMReq = new byte[]{};
        terminalRiskMgmtData = new byte[]{};
        phoneMsgTable  = new byte[]{};

    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Array getters hand back the stored array itself, not a copy, so a caller that edits it
     * changes this object.
     */
    public byte[] getKernelId() {
        return kernelId;
    }

    public void setKernelId(byte[] kernelId) {
        this.kernelId = kernelId;
    }

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public String getMerchantNameLocation() {
        return merchantNameLocation;
    }

    public void setMerchantNameLocation(String merchantNameLocation) {
        this.merchantNameLocation = merchantNameLocation;
    }

    public byte[] getAcquirerId() {
        return acquirerId;
    }

    public void setAcquirerId(byte[] acquirerId) {
        this.acquirerId = acquirerId;
    }

    public byte[] getAppVersionNumber() {
        return appVersionNumber;
    }

    public void setAppVersionNumber(byte[] appVersionNumber) {
        this.appVersionNumber = appVersionNumber;
    }

    /**
     * Reads only element 0: for a stored array {0x60, 0x08} it returns 0x60 and ignores the rest,
     * and an empty array yields 0.
     */
    public byte getChipCapabilityCVMReq() {
         return chipCapabilityCVMReq.length > 0 ? chipCapabilityCVMReq[0] : 0;
    }

    public byte getChipCapabilityNoCVM() {
        return chipCapabilityNoCVM.length > 0 ? chipCapabilityNoCVM[0] : 0;
    }

    /**
     * Replaces the field with a fresh one-byte array, so any longer array set before is dropped
     * and later serialization writes exactly this one byte.
     */
    public void setChipCapabilityCVMReq(byte chipCapabilityCVMReq) {
        this.chipCapabilityCVMReq = new byte[1];
        this.chipCapabilityCVMReq[0] = chipCapabilityCVMReq;
    }

    public void setChipCapabilityNoCVM(byte chipCapabilityNoCVM) {
        this.chipCapabilityNoCVM = new byte[1];
        this.chipCapabilityNoCVM[0] = chipCapabilityNoCVM;
    }


    public byte[] getHoldTimeValue() {
        return holdTimeValue;
    }

    public void setHoldTimeValue(byte[] holdTimeValue) {
        this.holdTimeValue = holdTimeValue;
    }

    public String getIfdSerialNo() {
        return ifdSerialNo;
    }

    public void setIfdSerialNo(String ifdSerialNo) {
        this.ifdSerialNo = ifdSerialNo;
    }

    public byte[] getKernel2Configuration() {
        return kernel2Configuration;
    }

    public void setKernel2Configuration(byte[] kernel2Configuration) {
        this.kernel2Configuration = kernel2Configuration;
    }

    /**
     * Same first-byte rule as the chip capability getters: an empty array gives 0.
     */
    public byte getMagCapabilityNoCVM() {
        return magCapabilityNoCVM.length > 0 ? magCapabilityNoCVM[0] : 0;
    }

    /**
     * Like the chip capability byte setters, this stores a new one-element array.
     */
    public void setMagCapabilityNoCVM(byte magCapabilityNoCVM) {
        this.magCapabilityNoCVM = new byte[1];
        this.magCapabilityNoCVM[0] = magCapabilityNoCVM;
    }

    public byte getMagCapabilityCVMReq() {
        return magCapabilityCVMReq.length > 0 ? magCapabilityCVMReq[0] : 0;
    }

    public void setMagCapabilityCVMReq(byte magCapabilityCVMReq) {
        this.magCapabilityCVMReq = new byte[1];
        this.magCapabilityCVMReq[0] = magCapabilityCVMReq;
    }

    public byte[] getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    public void setMerchantCategoryCode(byte[] merchantCategoryCode) {
        this.merchantCategoryCode = merchantCategoryCode;
    }

    public byte[] getMerchantCustomData() {
        return merchantCustomData;
    }

    public void setMerchantCustomData(byte[] merchantCustomData) {
        this.merchantCustomData = merchantCustomData;
    }

    public String getMerchantIdentifier() {
        return merchantIdentifier;
    }

    public void setMerchantIdentifier(String merchantIdentifier) {
        this.merchantIdentifier = merchantIdentifier;
    }

    public byte[] getMessageHoldTime() {
        return messageHoldTime;
    }

    public void setMessageHoldTime(byte[] messageHoldTime) {
        this.messageHoldTime = messageHoldTime;
    }

    public byte[] getTacDefault() {
        return tacDefault;
    }

    public void setTacDefault(byte[] tacDefault) {
        this.tacDefault = tacDefault;
    }

    public byte[] getTacDenial() {
        return tacDenial;
    }

    public void setTacDenial(byte[] tacDenial) {
        this.tacDenial = tacDenial;
    }

    public byte[] getTacOnline() {
        return tacOnline;
    }

    public void setTacOnline(byte[] tacOnline) {
        this.tacOnline = tacOnline;
    }

    public int getTranCategoryCode() {
        return tranCategoryCode;
    }

    public void setTranCategoryCode(int tranCategoryCode) {
        this.tranCategoryCode = tranCategoryCode;
    }

    public byte[] getTerminalRiskMgmtData() {
        return terminalRiskMgmtData;
    }

    public void setTerminalRiskMgmtData(byte[] terminalRiskMgmtData) {
        this.terminalRiskMgmtData = terminalRiskMgmtData;
    }

    public byte[] getPhoneMsgTable() {
        return phoneMsgTable;
    }

    public void setPhoneMsgTable(byte[] phoneMsgTable) {
        this.phoneMsgTable = phoneMsgTable;
    }

    /**
     * Returns the live list, so changes through it alter this object and what makeClone copies.
     */
    public List<LimitSet> getLimitSetList() {
        return limitSetList;
    }


    public void setLimitSetList(List<LimitSet> limitSetList) {
        this.limitSetList = limitSetList;
    }

    /**
     * This array overload keeps the caller's array as it is, of any length; the array must not be
     * null, because getChipCapabilityCVMReq reads its length.
     */
    public void setChipCapabilityCVMReq(byte[] chipCapabilityCVMReq) {
        this.chipCapabilityCVMReq = chipCapabilityCVMReq;
    }

    public void setChipCapabilityNoCVM(byte[] chipCapabilityNoCVM) {
        this.chipCapabilityNoCVM = chipCapabilityNoCVM;
    }

    /**
     * As with the chip overloads, the array is stored by reference and must be non-null for the
     * byte getter.
     */
    public void setMagCapabilityNoCVM(byte[] magCapabilityNoCVM) {
        this.magCapabilityNoCVM = magCapabilityNoCVM;
    }

    public void setMagCapabilityCVMReq(byte[] magCapabilityCVMReq) {
        this.magCapabilityCVMReq = magCapabilityCVMReq;
    }

    /**
     * Lists the fields one per line; appName and limitSetList are not printed, the capability
     * fields appear under cvmCapability and magStripeCapability labels, and arrays print as signed
     * decimals, so a 0xFF byte shows as -1.
     */
    @Override
    public String toString() {
        return "CtlsAppData{" +
                "\nkernelId=" + Arrays.toString(kernelId) +
                ",\n aid=" + Arrays.toString(aid) +
                ",\n merchantNameLocation='" + merchantNameLocation + '\'' +
                ",\n acquirerId=" + Arrays.toString(acquirerId) +
                ",\n appVersionNumber=" + Arrays.toString(appVersionNumber) +
                ",\n cvmCapabilityCVMReq=" + Arrays.toString(chipCapabilityCVMReq) +
                ",\n cvmCapabilityNoCVM=" + Arrays.toString(chipCapabilityNoCVM) +
                ",\n holdTimeValue=" + Arrays.toString(holdTimeValue) +
                ",\n ifdSerialNo='" + ifdSerialNo + '\'' +
                ",\n kernel2Configuration=" + Arrays.toString(kernel2Configuration) +
                ",\n magStripeCapabilityNoCVM=" + Arrays.toString(magCapabilityNoCVM) +
                ",\n magStripeCapabilityCVMReq=" + Arrays.toString(magCapabilityCVMReq) +
                ",\n merchantCategoryCode=" + Arrays.toString(merchantCategoryCode) +
                ",\n merchantCustomData=" + Arrays.toString(merchantCustomData) +
                ",\n merchantIdentifier='" + merchantIdentifier + '\'' +
                ",\n messageHoldTime=" + Arrays.toString(messageHoldTime) +
                ",\n tacDefault=" + Arrays.toString(tacDefault) +
                ",\n tacDenial=" + Arrays.toString(tacDenial) +
                ",\n tacOnline=" + Arrays.toString(tacOnline) +
                ",\n tranCategoryCode=" + tranCategoryCode +
                ",\n terminalRiskMgmtData=" + Arrays.toString(terminalRiskMgmtData) +
                ",\n phoneMsgTable=" + Arrays.toString(phoneMsgTable) +
                '}';
    }

    /**
     * Makes a deep copy through an in-memory serialization round trip, so the result shares no
     * arrays or list with this object. Every reachable value, including the list and each LimitSet
     * in it, has to be Serializable, or writeObject throws NotSerializableException, which reaches
     * the caller as the declared IOException.
     */
    public CtlsAppData makeClone() throws IOException, ClassNotFoundException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(outputStream);
        out.writeObject(this);

        // toByteArray captures everything written so far, which is the whole object graph once
        // writeObject has returned.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
        ObjectInputStream in = new ObjectInputStream(inputStream);
         // Deserialization does not run the CtlsAppData constructor, so the copy's fields, the
         // optional empty arrays included, come only from the stream.
         CtlsAppData copied = (CtlsAppData) in.readObject();
        return copied;
    }

}
