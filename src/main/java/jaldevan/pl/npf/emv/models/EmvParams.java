/*
 * Mirrors the PAX jemv EmvParam block as a bean that Simple XML can serialise: @Convert sends the
 * byte-array fields through ByteArrayConverter, BCD values are held as digit strings and flag
 * bytes as booleans. The EmvParam constructor converts from the PAX form and toEmvParam converts
 * back, so the two define one mapping in each direction. terminalType and transType are one-byte
 * arrays so that the byte converter can handle them, and their byte getters and setters work on
 * element 0.
 */
package jaldevan.pl.npf.emv.models;

import com.pax.jemv.emv.model.EmvParam;

import jaldevan.pl.npf.utils.ByteArrayConverter;
import jaldevan.pl.npf.utils.Utils;

import org.simpleframework.xml.convert.Convert;

public class EmvParams {
    /**
     * One-element array. getTerminalType and setTerminalType(byte) use element 0, so the array
     * must first be set by the EmvParam constructor, by the byte[] setter or by deserialisation,
     * because the no-argument constructor leaves it null.
     */
    @Convert(ByteArrayConverter.class)
    private byte[] terminalType;
    @Convert(ByteArrayConverter.class)
    private byte[] capability;
    @Convert(ByteArrayConverter.class)
    private byte[] exCapability;
    /**
     * Held as int and narrowed back with a byte cast in toEmvParam.
     */
    private int transCurrExp;
    private int referCurrExp;
    /**
     * referCurrCode, countryCode and transCurrCode hold BCD values as strings, made with
     * Utils.bcd2Str on the way in and packed again with Utils.str2Bcd in toEmvParam.
     */
    private String referCurrCode;
    private String countryCode;
    private String transCurrCode;
    /**
     * Copied unchanged in both directions.
     */
    private long referCurrCon;
    @Convert(ByteArrayConverter.class)
    private byte[] transType;
    /**
     * Any non-zero byte from EmvParam reads as true, and toEmvParam writes back 1 or 0, so 0x02
     * comes back as 1 after a round trip.
     */
    private boolean forceOnline;
    /**
     * Built with String.valueOf from the raw field, which gives decimal text such as "1" for a
     * value of 1. toEmvParam passes that text through Utils.str2Bcd and keeps only the first byte.
     */
    private String getDataPin;
    private boolean surportPseSel;
    /**
     * merchName, merchId and termId are made with Utils.bytes2String and turned back into bytes
     * with String.getBytes, which uses the platform default charset.
     */
    private String merchName;
    private String merchCateCode;
    private String merchId;
    private String termId;
    /**
     * Leaves every field at its Java default, including the null one-byte arrays, for a caller or
     * deserialiser to fill in.
     */
    public EmvParams() {

    }
    /**
     * Converts each EmvParam field into this class's form. capability and exCapability are
     * assigned by reference, so this object and emvParam share those arrays. The byte exponents
     * are widened to int.
     */
    public EmvParams(EmvParam emvParam) {
        merchName = Utils.bytes2String(emvParam.merchName);
        merchCateCode = Utils.bcd2Str(emvParam.merchCateCode);
        merchId = Utils.bytes2String(emvParam.merchId);
        termId = Utils.bytes2String(emvParam.termId);
        terminalType = new byte[1];
        terminalType[0] = emvParam.terminalType;
        capability = emvParam.capability;
        exCapability = emvParam.exCapability;
        transCurrExp = Integer.valueOf(emvParam.transCurrExp);
        referCurrExp = Integer.valueOf(emvParam.referCurrExp);
        referCurrCode = Utils.bcd2Str(emvParam.referCurrCode);
        countryCode = Utils.bcd2Str(emvParam.countryCode);
        transCurrCode = Utils.bcd2Str(emvParam.transCurrCode);
        referCurrCon = emvParam.referCurrCon;
        transType = new byte[1];
        transType[0] = emvParam.transType;
        forceOnline = emvParam.forceOnline != 0;
        getDataPin = String.valueOf(emvParam.getDataPIN);
        surportPseSel = emvParam.surportPSESel != 0;
    }
    /**
     * Reverses the EmvParam constructor. Every string field and both one-byte arrays must be set,
     * because each one is dereferenced here.
     */
    public EmvParam toEmvParam() {
        EmvParam emvParam = new EmvParam(
                merchName.getBytes(),
                Utils.str2Bcd(merchCateCode),
                merchId.getBytes(),
                termId.getBytes(),
                terminalType[0],
                capability,
                exCapability,
                (byte) transCurrExp,
                (byte) referCurrExp,
                Utils.str2Bcd(referCurrCode),
                Utils.str2Bcd(countryCode),
                Utils.str2Bcd(transCurrCode),
                referCurrCon,
                transType[0],
                (byte) (forceOnline ? 1 : 0),
                Utils.str2Bcd(getDataPin)[0],
                (byte) (surportPseSel ? 1 : 0)
        );
        return emvParam;
    }
    public String getMerchName() {
        return merchName;
    }
    public void setMerchName(String merchName) {
        this.merchName = merchName;
    }
    public String getMerchCateCode() {
        return merchCateCode;
    }
    public void setMerchCateCode(String merchCateCode) {
        this.merchCateCode = merchCateCode;
    }
    public String getMerchId() {
        return merchId;
    }
    public void setMerchId(String merchId) {
        this.merchId = merchId;
    }
    public String getTermId() {
        return termId;
    }
    public void setTermId(String termId) {
        this.termId = termId;
    }
    public byte getTerminalType() {
        return terminalType[0];
    }
    public void setTerminalType(byte terminalType) {
        this.terminalType[0] = terminalType;
    }
    public byte[] getCapability() {
        return capability;
    }
    public void setCapability(byte[] capability) {
        this.capability = capability;
    }
    public byte[] getExCapability() {
        return exCapability;
    }
    public void setExCapability(byte[] exCapability) {
        this.exCapability = exCapability;
    }
    public int getTransCurrExp() {
        return transCurrExp;
    }
    public void setTransCurrExp(int transCurrExp) {
        this.transCurrExp = transCurrExp;
    }
    public int getReferCurrExp() {
        return referCurrExp;
    }
    public void setReferCurrExp(int referCurrExp) {
        this.referCurrExp = referCurrExp;
    }
    public String getReferCurrCode() {
        return referCurrCode;
    }
    public void setReferCurrCode(String referCurrCode) {
        this.referCurrCode = referCurrCode;
    }
    public String getCountryCode() {
        return countryCode;
    }
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
    public String getTransCurrCode() {
        return transCurrCode;
    }
    public void setTransCurrCode(String transCurrCode) {
        this.transCurrCode = transCurrCode;
    }
    public long getReferCurrCon() {
        return referCurrCon;
    }
    public void setReferCurrCon(long referCurrCon) {
        this.referCurrCon = referCurrCon;
    }
    public byte getTransType() {
        return transType[0];
    }
    public void setTransType(byte transType) {
        this.transType[0] = transType;
    }
    public boolean isForceOnline() {
        return forceOnline;
    }
    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }
    public String getGetDataPin() {
        return getDataPin;
    }
    public void setGetDataPin(String getDataPin) {
        this.getDataPin = getDataPin;
    }
    public boolean isSurportPseSel() {
        return surportPseSel;
    }
    public void setSurportPseSel(boolean surportPseSel) {
        this.surportPseSel = surportPseSel;
    }
    /**
     * Replaces the whole array, so it can hold more than one byte, but toEmvParam and
     * getTerminalType read only element 0.
     */
    public void setTerminalType(byte[] terminalType) {
        this.terminalType = terminalType;
    }
    /**
     * As with terminalType, only element 0 of this array is ever read.
     */
    public void setTransType(byte[] transType) {
        this.transType = transType;
    }
}
