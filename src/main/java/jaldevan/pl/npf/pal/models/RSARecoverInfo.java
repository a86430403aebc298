package jaldevan.pl.npf.pal.models;

import jaldevan.pl.npf.utils.Utils;

/**
 * The value of encrypting or decrypting by RSA
 * @param data encrypted or decrypted data
 * @param keyInfo a key relevant to this time encrypting/decrypting
 * */
public class RSARecoverInfo {

    private final byte[] data;
    private final byte[] keyInfo;

    public RSARecoverInfo(byte[] data, byte[] keyInfo) {
        this.data = data;
        this.keyInfo = keyInfo;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getKeyInfo() {
        return keyInfo;
    }

    @Override
    public String toString() {
        return "RSARecoverInfo{\n" +
                " data=" + Utils.bytesToHexString(data) + "\n" +
                " keyInfo=" + Utils.bytesToHexString(keyInfo) + "\n" +
                "}\n";
    }
}
