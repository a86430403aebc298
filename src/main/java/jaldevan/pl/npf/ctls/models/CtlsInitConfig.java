/*
 * Holds the initial contactless configuration that Simple XML maps to and from XML: terminal and
 * merchant identifiers, a country code, a terminal type and a list of CaPublicKey entries. The
 * terminal type is kept as a byte array so ByteArrayConverter can serialize it, and the
 * single-byte accessors wrap and unwrap its first element.
 */
package jaldevan.pl.npf.ctls.models;

import java.util.List;

import jaldevan.pl.npf.emv.models.CaPublicKey;
import jaldevan.pl.npf.utils.ByteArrayConverter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root
public class CtlsInitConfig {
    @Element
    private String termId;

    public String getTermId() {
        return termId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    @Element
    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Reads index 0 directly. It throws if terminalType is still null, or if an empty array came
     * in through the array setter.
     */
    public byte getTerminalType() {
        return terminalType[0];
    }

    public void setTerminalType(byte terminalType) {
        // A one-byte array is allocated only when none exists. A longer existing array keeps its
        // other bytes, and an array handed to the array setter is written in place.
        if (this.terminalType == null || this.terminalType.length == 0) {
            this.terminalType = new byte[1];
        }
        this.terminalType[0] = terminalType;
    }

    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] terminalType;

    @ElementList(type = CaPublicKey.class)
    private List<CaPublicKey> caPublicKeys;

    public List<CaPublicKey> getCaPublicKeys() {
        return caPublicKeys;
    }

    public void setCaPublicKeys(List<CaPublicKey> caPublicKeys) {
        this.caPublicKeys = caPublicKeys;
    }

    @Element
    private String merchId;

    public String getMerchId() {
        return merchId;
    }

    public void setMerchId(String merchId) {
        this.merchId = merchId;
    }

    public void setTerminalType(byte[] terminalType) {
        this.terminalType = terminalType;
    }
}
