/*
 * Holds one certificate authority public key as XML-mapped byte arrays and turns it into the jemv
 * EMV_CAPK structure through toEmvCapk. The key index is stored as a byte array that
 * ByteArrayConverter fills from XML, and a single-byte getter and setter wrap and unwrap its first
 * element. toEmvCapk shares this object's arrays with the result rather than copying them.
 */
package jaldevan.pl.npf.emv.models;

import com.pax.jemv.clcommon.EMV_CAPK;

import jaldevan.pl.npf.utils.ByteArrayConverter;
import jaldevan.pl.npf.utils.Utils;

import org.simpleframework.xml.convert.Convert;

public class CaPublicKey {

    @Convert(ByteArrayConverter.class)
    private byte[] rid;

    @Convert(ByteArrayConverter.class)
    private byte[] keyIndexTerminal;

    @Convert(ByteArrayConverter.class)
    private byte[] keyModulus;

    @Convert(ByteArrayConverter.class)
    private byte[] keyExponent;

    @Convert(ByteArrayConverter.class)
    private byte[] checkSum;

    /**
     * Needs keyIndexTerminal to have at least one element and modulus and exponent to be non-null;
     * lengths are narrowed, so a modulus longer than 32767 bytes or an exponent longer than 127
     * bytes would wrap to a negative length.
     */
    public EMV_CAPK toEmvCapk() {
        EMV_CAPK capk = new EMV_CAPK();
        capk.rID = this.rid;
        capk.keyID = this.keyIndexTerminal[0];
        capk.modul = this.keyModulus;
        capk.modulLen = (short) this.keyModulus.length;
        capk.exponent = this.keyExponent;
        capk.exponentLen = (byte) this.keyExponent.length;
        capk.checkSum = this.checkSum;
        // The hash and algorithm indicators and the expiry date are constants, the same for every
        // key, and are not taken from any field above.
        capk.hashInd = (byte) 0x01;
        capk.arithInd = (byte) 0x01;
        capk.expDate = Utils.str2Bcd("091231");
        return capk;
    }

    public byte[] getRid() {
        return rid;
    }

    public void setRid(byte[] rid) {
        this.rid = rid;
    }

    public byte getKeyIndexTerminal() {
        // Returns 0 for an empty array, which cannot be told apart from a real index 0; a null
        // array throws NullPointerException.
        return keyIndexTerminal.length > 0 ? keyIndexTerminal[0] : 0;
    }

    /**
     * Replaces the array with a new one-element array, whereas the byte[] overload below stores
     * the caller's array as-is.
     */
    public void setKeyIndexTerminal(byte keyIndexTerminal) {
        this.keyIndexTerminal = new byte[1];
        this.keyIndexTerminal[0] = keyIndexTerminal;
    }

    public byte[] getKeyModulus() {
        return keyModulus;
    }

    public void setKeyModulus(byte[] capk_modul) {
        this.keyModulus = capk_modul;
    }

    public byte[] getKeyExponent() {
        return keyExponent;
    }

    public void setKeyExponent(byte[] capk_exponent) {
        this.keyExponent = capk_exponent;
    }

    public byte[] getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(byte[] checkSum) {
        this.checkSum = checkSum;
    }

    public void setKeyIndexTerminal(byte[] keyIndexTerminal) {
        this.keyIndexTerminal = keyIndexTerminal;
    }
}
