/*
 * Bundles a modulus length, modulus and exponent arrays, and an iccRandom array, all fixed in the
 * constructor. modulusLen is kept exactly as passed and is never checked against modulus.length,
 * and the arrays are shared with the caller rather than copied.
 */
package jaldevan.pl.npf.pal.models;

public class RSAPinKey {
    private final int modulusLen;
    private final byte[] modulus;
    private final byte[] exponent;
    private final byte[] iccRandom;

    public RSAPinKey(int modulusLen, byte[] modulus, byte[] exponent, byte[] iccRandom) {
        this.modulusLen = modulusLen;
        this.modulus = modulus;
        this.exponent = exponent;
        this.iccRandom = iccRandom;
    }

    public int getModulusLen() {
        return modulusLen;
    }

    public byte[] getModulus() {
        return modulus;
    }

    public byte[] getExponent() {
        return exponent;
    }

    public byte[] getIccRandom() {
        return iccRandom;
    }

}
