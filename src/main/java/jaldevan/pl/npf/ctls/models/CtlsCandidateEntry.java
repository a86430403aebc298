/*
 * Mirrors one entry of the PAX contactless candidate list and converts it in both directions. The
 * constructor copies a Clss_CandListEx and turns the application label and preferred name into
 * strings with Utils.bcd2Str. toClssCandList builds a new Clss_CandListEx and turns those strings
 * back with Utils.str2Bcd after a length cap. Byte arrays pass by reference both ways, so the
 * source object, this entry and the built object can share the same arrays. ucKernType is read and
 * written only through its accessors.
 */
package jaldevan.pl.npf.ctls.models;

import com.pax.jemv.clcommon.Clss_CandListEx;

import jaldevan.pl.npf.utils.Utils;

public class CtlsCandidateEntry {
    /**
     * The only constructor replaces each preset array with the source object's array, so these
     * sizes apply only until construction ends.
     */
    private byte[] aucIccAID = new byte[17];
    private byte ucIccAidLen;
    private String aucAppLabel;
    private String aucPreferName;
    private byte ucPriority;
    /**
     * Neither the constructor nor toClssCandList touches this field; it holds whatever
     * setUcKernType last stored, 0 by default.
     */
    private byte ucKernType;
    private byte ucTmAidLen;
    private byte[] aucTmAID = new byte[17];
    private byte[] aucIssCountryCode = new byte[2];
    private byte[] aucIssIDNum = new byte[3];
    private byte[] aucRFU = new byte[4];
    private byte[] aucKernelID = new byte[8];
    private byte ucKernIDLen;
    private byte[] aucReqKernelID = new byte[8];
    private byte ucReqKernIDLen;
    private byte[] aucExtendedSel = new byte[11];
    private byte ucExtendedSelLen;

    /**
     * Scalars are copied by value but arrays are aliased, so later writes into the source's arrays
     * show up in this entry.
     */
    public CtlsCandidateEntry(Clss_CandListEx clss_candListEx) {
        this.aucIccAID = clss_candListEx.aucIccAID;
        this.ucIccAidLen = clss_candListEx.ucIccAidLen;
        // Label and preferred name are kept only as strings from bcd2Str; the source's
        // ucAppLabelLen and ucPreferNameLen are not kept.
        this.aucAppLabel = Utils.bcd2Str(clss_candListEx.aucAppLabel);
        this.aucPreferName = Utils.bcd2Str(clss_candListEx.aucPreferName);
        this.ucPriority = clss_candListEx.ucPriority;
        this.ucTmAidLen = clss_candListEx.ucTmAidLen;
        this.aucTmAID = clss_candListEx.aucTmAID;
        this.aucIssCountryCode = clss_candListEx.aucIssCountryCode;
        this.aucIssIDNum = clss_candListEx.aucIssIDNum;
        this.aucRFU = clss_candListEx.aucRFU;
        this.aucKernelID = clss_candListEx.aucKernelID;
        this.ucKernIDLen = clss_candListEx.ucKernIDLen;
        this.aucReqKernelID = clss_candListEx.aucReqKernelID;
        this.ucReqKernIDLen = clss_candListEx.ucReqKernIDLen;
        this.aucExtendedSel = clss_candListEx.aucExtendedSel;
        this.ucExtendedSelLen = clss_candListEx.ucExtendedSelLen;

    }

    /**
     * Both strings must be non-null, since their length is read. A call changes this entry when a
     * string is over 34 characters, so a second call sees the already shortened text.
     */
    public Clss_CandListEx toClssCandList() {
        Clss_CandListEx clss_candListEx = new Clss_CandListEx();
        clss_candListEx.ucIccAidLen = this.ucIccAidLen;
        // The built object receives this entry's own AID array, so writing into either changes the
        // other.
        clss_candListEx.aucIccAID = this.aucIccAID;

        // Caps the label at 34 characters (17 bytes) and writes the shortened text back into this
        // entry. For example, a 40-character label becomes 34 characters, and its length byte is 17.
        if (this.aucAppLabel.length() > 34) {
            this.aucAppLabel = this.aucAppLabel.substring(0, 34);
        }
        // The length is the length of the array that str2Bcd returns after the cap.
        clss_candListEx.aucAppLabel = Utils.str2Bcd(this.aucAppLabel);
        clss_candListEx.ucAppLabelLen = (byte) clss_candListEx.aucAppLabel.length;

        // Follows the same 17-byte cap as the label, also saved back into this entry.
        if (this.aucPreferName.length() > 34) {
            this.aucPreferName = this.aucPreferName.substring(0, 34);
        }
        clss_candListEx.aucPreferName = Utils.str2Bcd(this.aucPreferName);
        clss_candListEx.ucPreferNameLen = (byte) clss_candListEx.aucPreferName.length;

        clss_candListEx.ucPriority = this.ucPriority;
        clss_candListEx.ucTmAidLen = this.ucTmAidLen;
        // The remaining arrays are shared the same way; only the two name fields get new arrays
        // from str2Bcd.
        clss_candListEx.aucTmAID = this.aucTmAID;

        clss_candListEx.aucIssCountryCode = this.aucIssCountryCode;
        clss_candListEx.aucIssIDNum = this.aucIssIDNum;
        clss_candListEx.aucRFU = this.aucRFU;
        clss_candListEx.aucKernelID = this.aucKernelID;
        clss_candListEx.ucKernIDLen = this.ucKernIDLen;

        clss_candListEx.aucReqKernelID = this.aucReqKernelID;
        clss_candListEx.ucReqKernIDLen = this.ucReqKernIDLen;
        clss_candListEx.aucExtendedSel = this.aucExtendedSel;
        clss_candListEx.ucExtendedSelLen = this.ucExtendedSelLen;
        return clss_candListEx;
    }

    /**
     * Getters return the stored arrays, which may also belong to a Clss_CandListEx, so edits
     * through them reach that object as well.
     */
    public byte[] getAucIccAID() {
        return aucIccAID;
    }

    /**
     * Setters store the passed array by reference, with no length check against the preset sizes.
     */
    public void setAucIccAID(byte[] aucIccAID) {
        this.aucIccAID = aucIccAID;
    }

    public byte getUcIccAidLen() {
        return ucIccAidLen;
    }

    public void setUcIccAidLen(byte ucIccAidLen) {
        this.ucIccAidLen = ucIccAidLen;
    }

    /**
     * Holds the bcd2Str form; a string longer than 34 characters can be set here and is cut only
     * in toClssCandList.
     */
    public String getAucAppLabel() {
        return aucAppLabel;
    }

    public void setAucAppLabel(String aucAppLabel) {
        this.aucAppLabel = aucAppLabel;
    }

    public String getAucPreferName() {
        return aucPreferName;
    }

    public void setAucPreferName(String aucPreferName) {
        this.aucPreferName = aucPreferName;
    }

    public byte getUcPriority() {
        return ucPriority;
    }

    public void setUcPriority(byte ucPriority) {
        this.ucPriority = ucPriority;
    }

    public byte getUcKernType() {
        return ucKernType;
    }

    public void setUcKernType(byte ucKernType) {
        this.ucKernType = ucKernType;
    }

    public byte getUcTmAidLen() {
        return ucTmAidLen;
    }

    public void setUcTmAidLen(byte ucTmAidLen) {
        this.ucTmAidLen = ucTmAidLen;
    }

    public byte[] getAucTmAID() {
        return aucTmAID;
    }

    public void setAucTmAID(byte[] aucTmAID) {
        this.aucTmAID = aucTmAID;
    }

    public byte[] getAucIssCountryCode() {
        return aucIssCountryCode;
    }

    public void setAucIssCountryCode(byte[] aucIssCountryCode) {
        this.aucIssCountryCode = aucIssCountryCode;
    }

    public byte[] getAucIssIDNum() {
        return aucIssIDNum;
    }

    public void setAucIssIDNum(byte[] aucIssIDNum) {
        this.aucIssIDNum = aucIssIDNum;
    }

    public byte[] getAucRFU() {
        return aucRFU;
    }

    public void setAucRFU(byte[] aucRFU) {
        this.aucRFU = aucRFU;
    }

    public byte[] getAucKernelID() {
        return aucKernelID;
    }

    /**
     * Replacing the array does not update ucKernIDLen; keeping the two consistent is up to the
     * caller.
     */
    public void setAucKernelID(byte[] aucKernelID) {
        this.aucKernelID = aucKernelID;
    }

    public byte getUcKernIDLen() {
        return ucKernIDLen;
    }

    public void setUcKernIDLen(byte ucKernIDLen) {
        this.ucKernIDLen = ucKernIDLen;
    }

    public byte[] getAucReqKernelID() {
        return aucReqKernelID;
    }

    public void setAucReqKernelID(byte[] aucReqKernelID) {
        this.aucReqKernelID = aucReqKernelID;
    }

    public byte getUcReqKernIDLen() {
        return ucReqKernIDLen;
    }

    public void setUcReqKernIDLen(byte ucReqKernIDLen) {
        this.ucReqKernIDLen = ucReqKernIDLen;
    }

    public byte[] getAucExtendedSel() {
        return aucExtendedSel;
    }

    public void setAucExtendedSel(byte[] aucExtendedSel) {
        this.aucExtendedSel = aucExtendedSel;
    }

    public byte getUcExtendedSelLen() {
        return ucExtendedSelLen;
    }

    public void setUcExtendedSelLen(byte ucExtendedSelLen) {
        this.ucExtendedSelLen = ucExtendedSelLen;
    }
}
