/*
 * Wraps an IPed device to store RSA keys in numbered slots and run its RSARecover operation, and
 * adds a small fixed block layout on top for 16-byte blocks. Keys reach the device either from the
 * RSAKeyInfo model or from a Java KeyPair. Along each of these paths, one leading zero byte is
 * stripped from the exponent and the modulus, and the bit lengths are taken from what remains. The
 * encrypt methods build a 16-byte block with the data length in bytes 1–2 and the data
 * right-aligned, then recover it with slot 1 or 2; the decrypt methods undo that layout. Device
 * calls rely on ped, which only the IPed constructor sets.
 */
package jaldevan.pl.npf.pal.rsa;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pax.dal.IPed;
import com.pax.dal.exceptions.PedDevException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import jaldevan.pl.npf.pal.models.RSAKeyInfo;
import jaldevan.pl.npf.pal.models.RSARecoverInfo;
import jaldevan.pl.npf.utils.Utils;

/**
 * RSA helper class
 * */
public class RSAHelper {

    /**
     * Key length in bits for generated pairs; 128 bits is a 16-byte modulus, the same as the 128 /
     * 8 block size the encrypt and decrypt methods use.
     */
    private final int keySize = 128;
    /**
     * Slot numbers for the two keys; RSARecoverPublic and RSARecoverPrivate use the matching
     * literals 0x01 and 0x02 rather than these fields.
     */
    public final byte publicKeyIdx = 1;
    public final byte privateKeyIdx = 2;
    /**
     * Set only by getKeyPair.
     */
    private KeyPair keyPair = null;
    /**
     * Receives the too-long notices posted by the encrypt methods.
     */
    Handler handler;
    /**
     * Device handle for key writes and recovery; it stays null unless the IPed constructor was
     * used.
     */
    private IPed ped;

    /**
     * Installs a Handler whose handleMessage ignores every message; Handler's no-argument
     * constructor binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    public RSAHelper() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    default:
                }
            }
        };
    }

    /**
     * The default Handler built first is replaced at once by the given one, so notices go to the
     * caller's handler; building the default still needs a Looper on this thread.
     */
    public RSAHelper(Handler handler) {
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    default:
                }
            }
        };
        this.handler = handler;
    }

    /**
     * Sets the device handle along with a message-ignoring Handler; this is the only constructor
     * that makes the device methods usable.
     */
    public RSAHelper(IPed ped) {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    default:
                }
            }
        };
        this.ped = ped;
    }

    //generate an RSA key pairs
    public void getKeyPair() {
        // Generates a fresh pair of keySize bits into keyPair, replacing any earlier pair; nothing
        // is written to the device here.
        KeyPairGenerator kpg = null;
        try {
            kpg = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        SecureRandom random = new SecureRandom();
        kpg.initialize(keySize, random); // key size
        keyPair = kpg.generateKeyPair();
    }

    /**
     * call to store the RSA key in the safe area
     *
     * @throws PedDevException
     */
    public void writeRSAKey(byte keyIdx,  RSAKeyInfo keyInfo) throws PedDevException {
        // Converts the model into the device's RSAKeyInfo and writes it to slot keyIdx;
        // PedDevException reaches the caller.
        Log.d("writeRSAKey", "index: " + keyIdx);
        com.pax.dal.entity.RSAKeyInfo paxKeyInfo = new com.pax.dal.entity.RSAKeyInfo();

        byte[] exponent = keyInfo.getExponent();
        // A single leading zero byte is dropped so that the bit length counts only value bytes;
        // e.g. a 17-byte array starting with 0x00 becomes 16 bytes, or 128 bits. The array must be
        // non-empty.
        if (exponent[0] == 0) {
            byte[] tmpExponent = Arrays.copyOfRange(exponent, 1, exponent.length);
            exponent = tmpExponent;
        }
        paxKeyInfo.setExponent(exponent);
        // Lengths go to the device in bits and are computed after stripping.
        paxKeyInfo.setExponentLen(exponent.length * 8);
        byte[] modulus = keyInfo.getModulus();
        if (modulus[0] == 0) {
            byte[] tmpModulus = Arrays.copyOfRange(modulus, 1, modulus.length);
            modulus = tmpModulus;
        }
        paxKeyInfo.setModulus(modulus);
        paxKeyInfo.setModulusLen(modulus.length * 8);
        // keyInfo bytes pass through unchanged.
        paxKeyInfo.setKeyInfo(keyInfo.getKeyInfo());

        ped.writeRSAKey(keyIdx, paxKeyInfo);
        return;
    }

    /**
     * Writes the public half of a KeyPair to slot keyIdx and returns false on a device failure
     * instead of throwing; the cast throws ClassCastException if the pair is not RSA.
     */
    public boolean writeRSAKeyPublic(byte keyIdx, KeyPair keyPair) {
        boolean bSuccess = true;

        try {
            com.pax.dal.entity.RSAKeyInfo keyInfo = new com.pax.dal.entity.RSAKeyInfo();
            RSAPublicKey pubKey = (RSAPublicKey) keyPair.getPublic();

            // BigInteger.toByteArray is two's-complement, so a value whose top bit is set gains a
            // leading 0x00. An exponent of 65537 encodes as 01 00 01, with nothing to strip,
            // giving 24 bits.
            byte[] publicExponent = pubKey.getPublicExponent().toByteArray();
            if (publicExponent[0] == 0) {
                byte[] exponent = Arrays.copyOfRange(publicExponent, 1, publicExponent.length);
                publicExponent = exponent;
            }
            keyInfo.setExponent(publicExponent);
            keyInfo.setExponentLen(publicExponent.length * 8);
            // For a 128-bit modulus, whose top bit is always set, toByteArray returns 17 bytes;
            // stripping leaves 16 bytes, and the length is 128.
            byte[] publicModulus = pubKey.getModulus().toByteArray();
            if (publicModulus[0] == 0) {
                byte[] modulus = Arrays.copyOfRange(publicModulus, 1, publicModulus.length);
                publicModulus = modulus;
            }
            keyInfo.setModulus(publicModulus);
            keyInfo.setModulusLen(publicModulus.length * 8);

            // getEncoded supplies the standard X.509 encoding of the public key as the key-info
            // bytes.
            keyInfo.setKeyInfo(pubKey.getEncoded());
            ped.writeRSAKey(keyIdx, keyInfo);
        } catch (PedDevException e) {
            bSuccess = false;
            e.printStackTrace();
            android.util.Log.e("writeRSAKey_public", e.toString());
        }
        return bSuccess;
    }

    /**
     * Same steps as writeRSAKeyPublic, but with the private exponent and the PKCS#8 encoding from
     * getEncoded; any other exception from the cast or the device call still propagates.
     */
    public boolean writeRSAKeyPrivate(byte keyIdx, KeyPair keyPair)
    {
        boolean bSuccess = true;
        try {

            com.pax.dal.entity.RSAKeyInfo keyInfo = new com.pax.dal.entity.RSAKeyInfo();
            RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();

            byte[] privateExponent = privateKey.getPrivateExponent().toByteArray();
            if(privateExponent[0] == 0) {
                byte[] exponent = Arrays.copyOfRange(privateExponent, 1, privateExponent.length);
                privateExponent = exponent;
            }
            keyInfo.setExponent(privateExponent);
            keyInfo.setExponentLen(privateExponent.length*8);
            byte[] privateModulus = privateKey.getModulus().toByteArray();
            if(privateModulus[0] == 0) {
                byte[] modulus = Arrays.copyOfRange(privateModulus, 1, privateModulus.length);
                privateModulus = modulus;
            }
            keyInfo.setModulus(privateModulus);
            keyInfo.setModulusLen(privateModulus.length*8);

            keyInfo.setKeyInfo(privateKey.getEncoded());
            ped.writeRSAKey(keyIdx, keyInfo);
        } catch (PedDevException e) {
            bSuccess = false;
            e.printStackTrace();
            android.util.Log.e("writeRSAKey_private", e.toString());
        }
        return bSuccess;
    }

    /**
     * perform the RSA encryption and decryption
     *
     * @param data            encryption data
     * @return result [keyInfo + recoveredInfo]
     * @throws PedDevException
     */
    public RSARecoverInfo RSARecover(byte rsaKeyIndec, byte[] data) throws PedDevException {
        // Runs the device's raw RSA operation with the key in the given slot and copies the
        // result's data and keyInfo into the local model; device exceptions propagate.
        com.pax.dal.entity.RSARecoverInfo paxRSARecoverInfo = ped.RSARecover(rsaKeyIndec, data);
        android.util.Log.i("RSARecoverInfo", "recover done");
        return new RSARecoverInfo(paxRSARecoverInfo.getData(), paxRSARecoverInfo.getKeyInfo());
    }

    //encrypt by public key directly
    public byte[] RSARecoverPublic(byte[] data) {
        // Recovers with slot 1 and returns the device data, or null if the device throws; the
        // result is also logged in hex.
        byte[] decrypt = null;
        com.pax.dal.entity.RSARecoverInfo paxRSARecoverInfo;
        try {
            paxRSARecoverInfo = ped.RSARecover((byte) 0x01, data);//keyIdx:1 public key
            android.util.Log.i("RSARecoverPublic", Utils.bytesToHexString(paxRSARecoverInfo.getData(), true));
            decrypt = paxRSARecoverInfo.getData();
        } catch (PedDevException e) {
            e.printStackTrace();
            android.util.Log.d("PedRsa", e.toString());
        }
        return decrypt;
    }

    //decript by private key directly
    public byte[] RSARecoverPrivate(byte[] data) {
        // Same as RSARecoverPublic but with slot 2, and only a completion note is logged, not the
        // data.
        byte[] decrypt = null;
        com.pax.dal.entity.RSARecoverInfo paxRSARecoverInfo;
        try {
            paxRSARecoverInfo = ped.RSARecover((byte) 0x02, data);//keyIdx:2 private key
            android.util.Log.i("RSARecoverPrivate", "recover done");
            decrypt = paxRSARecoverInfo.getData();
        } catch (PedDevException e) {
            e.printStackTrace();
            android.util.Log.d("PedRsa", e.toString());
        }
        return decrypt;
    }

    /**
     * Encrypt the data with a public key directly, and the max length shall be 13 bytes
     * @return encrypted data
     */
    public byte[] RSAEncryptByPublicKey(byte[] data) {
        // The limit is 128 / 8 - (1 + 2) = 13, a 16-byte block minus byte 0 and the two length
        // bytes. Null input returns null with only a log line, while an over-long array also posts
        // a what=0 notice to handler.
        if (data == null || data.length > 128 / 8 - (1 + 2)) {
            Message msg;
            if (data != null && data.length > 128 / 8 - (1 + 2)) {
                msg = Message.obtain();
                msg.what = 0;
                msg.obj = "data length is too long, please divide it into several parts!";
                handler.sendMessage(msg);
            }
            android.util.Log.d("RSAEncryptByPublicKey", "data is null or data length is too long, please divide it into several parts!");
            return null;
        }
        // Block layout: byte 0 stays zero, bytes 1–2 receive bytes 2–3 of
        // Utils.intToByteArray(length), and the data fills the tail, with zeros in between.
        byte[] calcData = new byte[128 / 8];
        System.arraycopy(Utils.intToByteArray(data.length), 2, calcData, 1, 2);
        android.util.Log.d("EncryptByPublic", "data length:" + data.length + ";byte value:" + Utils.bytesToHexString(Utils.intToByteArray(data.length), true));
        // Right-aligned copy; e.g. 5 data bytes land at indexes 11–15. Empty data is allowed and
        // leaves only the length bytes set.
        System.arraycopy(data, 0, calcData, calcData.length - data.length, data.length);
        android.util.Log.d("RSARecoverPublic", "calcData:" + Utils.bytesToHexString(calcData, true));
        // Recovers the block with the public slot; null means the device failed.
        return RSARecoverPublic(calcData);
    }

    /**
     * decrypt the data with a public key directly, and the length shall be 16 bytes
     *
     * @param oldData data needed to be decrypted
     * @return data after decrypted
     */
    public byte[] RSADecryptByPublicKey(byte[] oldData) {
        // Only a full 16-byte block is accepted; anything else, or a device failure, gives null.
        if (oldData == null || oldData.length != 128 / 8) {
            android.util.Log.d("RSADecryptByPrivateKey", "data length is invalid!");
            return null;
        }
        byte[] decryptData = RSARecoverPublic(oldData);
        if (decryptData == null) {
            return null;
        }
        // Reads back the two length bytes that the encrypt methods wrote at indexes 1–2.
        byte[] temp = new byte[2];
        System.arraycopy(decryptData, 1, temp, 0, temp.length);
        int realLen = Utils.byteArrayToInt(temp);
        // Rejects a length that would reach into bytes 0–2; for a 16-byte result the maximum is
        // 13. E.g. realLen 5 copies indexes 11–15.
        if (realLen < 0 || realLen > decryptData.length - 3) {
            return null;
        }
        byte[] newByte = new byte[realLen];
        System.arraycopy(decryptData, decryptData.length - realLen, newByte, 0, realLen);
        return newByte;
    }

    /**
     * Encrypted by a private key directly, and the max length of the plaintext is 13 bytes
     * @return ciphertext
     */
    public byte[] RSAEncryptByPrivateKey(byte[] data) {
        // Mirrors RSAEncryptByPublicKey, including its 13-byte limit, handler notice and log tags,
        // but recovers the block with the private slot.
        if (data == null || data.length > 128 / 8 - (1 + 2)) {
            Message msg;
            if (data != null && data.length > 128 / 8 - (1 + 2)) {
                msg = Message.obtain();
                msg.what = 0;
                msg.obj = "data length is too long, please divide it into several parts!";
                handler.sendMessage(msg);
            }
            android.util.Log.d("RSAEncryptByPublicKey", "data is null or data length is too long, please divide it into several parts!");
            return null;
        }
        byte[] calcData = new byte[128 / 8];
        System.arraycopy(Utils.intToByteArray(data.length), 2, calcData, 1, 2);
        android.util.Log.d("EncryptByPublic", "data length:" + data.length + ";byte value:" + Utils.bytesToHexString(Utils.intToByteArray(data.length), true));
        System.arraycopy(data, 0, calcData, calcData.length - data.length, data.length);
        android.util.Log.d("RSARecoverPublic", "calcData:" + Utils.bytesToHexString(calcData, true));
        return RSARecoverPrivate(calcData);
    }

    /**
     * decrypt the data with a private key directly, and the length shall be 16 bytes
     *
     * @param oldData data needed to be decrypted
     * @return data after decrypted
     */
    public byte[] RSADecryptByPrivateKey(byte[] oldData) {
        // Private-slot counterpart of RSADecryptByPublicKey, with the same 16-byte input rule.
        if (oldData == null || oldData.length != 128 / 8) {
            android.util.Log.d("RSADecryptByPrivateKey", "data length is invalid!");
            return null;
        }
        byte[] decryptData = RSARecoverPrivate(oldData);
        if (decryptData == null) {
            return null;
        }
        byte[] temp = new byte[2];
        System.arraycopy(decryptData, 1, temp, 0, temp.length);
        int realLen = Utils.byteArrayToInt(temp);
        // A length above decryptData.length - 3 gives null, so the copied tail never reaches bytes
        // 0–2.
        if (realLen > decryptData.length - 3) {
            return null;
        }
        byte[] newByte = new byte[realLen];
        System.arraycopy(decryptData, decryptData.length - realLen, newByte, 0, realLen);
        return newByte;
    }
}
