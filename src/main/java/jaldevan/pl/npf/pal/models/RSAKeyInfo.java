package jaldevan.pl.npf.pal.models;

/**
 * represent RSA key information
 * */
public class RSAKeyInfo {

    /** Modulus byte array */
    private final byte[] modulus;

    /** Exponent byte array */
    private final byte[] exponent;

    /** Key information byte array */
    private final byte[] keyInfo;

    public RSAKeyInfo(byte[] modulus, byte[] exponent, byte[] keyInfo) {
        this.modulus = modulus;
        this.exponent = exponent;
        this.keyInfo = keyInfo;
    }

    public byte[] getModulus() {
        return modulus;
    }

    public byte[] getExponent() {
        return exponent;
    }

    //get key info array
    public byte[] getKeyInfo() {
        return keyInfo;
    }

    public int getModulusLen() {
        return modulus.length*8;
    }

    public int getExponentLen() {
        return exponent.length*8;
    }


}
