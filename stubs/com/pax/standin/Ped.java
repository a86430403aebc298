// Stand-in for the PAX device SDK: the PIN entry device. Keeps keys (master/session, DUKPT, RSA) in memory,
// takes PINs from Device.keypad, and does the cryptography itself: TDES ECB/CBC, MACs, ISO 9564 PIN blocks,
// ANSI X9.24 DUKPT key derivation, raw RSA.
package com.pax.standin;

import android.os.Bundle;

import com.pax.dal.IPed;
import com.pax.dal.entity.DUKPTResult;
import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.EDUKPTDesMode;
import com.pax.dal.entity.EDUKPTMacMode;
import com.pax.dal.entity.EDUKPTPinMode;
import com.pax.dal.entity.EFuncKeyMode;
import com.pax.dal.entity.EPedDesMode;
import com.pax.dal.entity.EPedKeyType;
import com.pax.dal.entity.EPedMacMode;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.dal.entity.RSAKeyInfo;
import com.pax.dal.entity.RSAPinKey;
import com.pax.dal.entity.RSARecoverInfo;
import com.pax.dal.exceptions.PedDevException;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Ped implements IPed {
    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final Map<Integer, byte[][]> dukpt = new HashMap<>(); // group -> {ipek, ksn}
    private final Map<Integer, RSAKeyInfo> rsaKeys = new HashMap<>();

    private static int slot(EPedKeyType type, byte index) {
        return (type.getPedkeyType() & 0xFF) << 8 | (index & 0xFF);
    }

    private byte[] key(EPedKeyType type, byte index) throws PedDevException {
        byte[] k = keys.get(slot(type, index));
        if (k == null) {
            throw new PedDevException("no " + type + " key at index " + index);
        }
        return k;
    }

    // ---- DES primitives ----

    static byte[] des(byte[] key, byte[] data, boolean encrypt, byte[] iv) throws PedDevException {
        if (data == null || data.length == 0 || data.length % 8 != 0) {
            throw new PedDevException("data length must be a multiple of 8");
        }
        try {
            String alg = key.length == 8 ? "DES" : "DESede";
            byte[] k = key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
            Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv == null) {
                c.init(mode, new SecretKeySpec(k, alg));
            } else {
                c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(iv));
            }
            return c.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new PedDevException("bad key: " + e.getMessage());
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = a.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] ^= b[i % b.length];
        }
        return r;
    }

    private static byte[] zeroPad(byte[] data) {
        return Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
    }

    /** MAC algorithms: 0 XOR of all blocks then encrypted; 1 ANSI X9.9 CBC-MAC; 2 ANSI X9.19 retail MAC. */
    static byte[] mac(byte[] key, byte[] data, int algorithm) throws PedDevException {
        byte[] d = zeroPad(data);
        switch (algorithm) {
            case 0: {
                byte[] x = new byte[8];
                for (int i = 0; i < d.length; i += 8) {
                    x = xor(x, Arrays.copyOfRange(d, i, i + 8));
                }
                return des(key, x, true, null);
            }
            case 1: {
                byte[] c = des(key, d, true, new byte[8]);
                return Arrays.copyOfRange(c, c.length - 8, c.length);
            }
            case 2: {
                byte[] c = des(Arrays.copyOf(key, 8), d, true, new byte[8]);
                byte[] last = Arrays.copyOfRange(c, c.length - 8, c.length);
                byte[] r = des(Arrays.copyOfRange(key, 8, 16), last, false, null);
                return des(Arrays.copyOf(key, 8), r, true, null);
            }
            default:
                throw new PedDevException("unknown MAC mode " + algorithm);
        }
    }

    private void checkKcv(byte[] key, ECheckMode checkMode, byte[] checkBuf) throws PedDevException {
        if (checkMode == ECheckMode.KCV_NONE) {
            return;
        }
        byte[] kcv = checkMode == ECheckMode.KCV_ENCRYPT_0 ? des(key, new byte[8], true, null) : null;
        if (kcv == null || checkBuf == null || checkBuf.length == 0
                || !Arrays.equals(Arrays.copyOf(kcv, checkBuf.length), checkBuf)) {
            throw new PedDevException("key check value mismatch");
        }
    }

    // ---- PIN entry ----

    private static String takePin(String expPinLen) throws PedDevException {
        String pin = Device.keypad.poll();
        if (pin == null) {
            throw new PedDevException("PIN entry timed out");
        }
        for (String len : expPinLen.split(",")) {
            if (!len.trim().isEmpty() && Integer.parseInt(len.trim()) == pin.length()) {
                return pin;
            }
        }
        throw new PedDevException("PIN length " + pin.length() + " not in " + expPinLen);
    }

    /** ISO 9564 PIN block (formats 0, 1, 3) in the clear; the PAN block comes from the 16 digits of panBlock. */
    static byte[] pinBlock(String pin, byte[] panBlock, int format) throws PedDevException {
        StringBuilder f = new StringBuilder().append(format == 2 ? 3 : format).append(Integer.toHexString(pin.length())).append(pin);
        while (f.length() < 16) {
            f.append(format == 0 ? "F" : Integer.toHexString(format == 1 ? Device.random().nextInt(16) : 10 + Device.random().nextInt(6)));
        }
        byte[] block = Tlv.hex(f.toString());
        if (format == 1) {
            return block;
        }
        if (format != 0 && format != 2) {
            throw new PedDevException("unsupported PIN block format " + format);
        }
        byte[] pan = new byte[8];
        for (int i = 0; i < 16; i++) {
            int digit = panBlock[i] >= '0' ? panBlock[i] - '0' : panBlock[i] & 0x0F;
            pan[i / 2] |= (byte) (i % 2 == 0 ? digit << 4 : digit);
        }
        return xor(block, pan);
    }

    /**
     * timeoutMs is ignored. Unlike the SDK PED, nothing is shown and nothing waits for the
     * cardholder: the PIN is taken at once from Device.keypad, and an empty keypad counts as a
     * timeout. An empty entry from the keypad is taken as PIN bypass only if expPinLen lists
     * length 0, as in "0,4".
     */
    @Override
    public byte[] getPinBlock(byte keyIdx, String expPinLen, byte[] dataIn, EPinBlockMode mode, int timeoutMs) throws PedDevException {
        byte[] tpk = key(EPedKeyType.TPK, keyIdx);
        String pin = takePin(expPinLen);
        if (pin.isEmpty()) {
            return new byte[0]; // PIN bypass
        }
        return des(tpk, pinBlock(pin, dataIn, mode.getPinBlockMode()), true, null);
    }

    private byte[] verify(String expPinLen) throws PedDevException {
        Card card = Device.contactCard;
        if (card == null || card.offlinePin == null) {
            throw new PedDevException("no card with an offline PIN in the slot");
        }
        String pin = takePin(expPinLen);
        if (card.pinTriesLeft == 0) {
            return new byte[]{0x69, (byte) 0x83};
        }
        if (pin.equals(card.offlinePin)) {
            card.pinTriesLeft = 3;
            return new byte[]{(byte) 0x90, 0x00};
        }
        card.pinTriesLeft--;
        return new byte[]{0x63, (byte) (0xC0 | card.pinTriesLeft)};
    }

    /**
     * slot, mode and timeoutMs are ignored. No APDU goes to a card. The result is computed from
     * the Card's offlinePin and pinTriesLeft: 9000 on a match, 63Cx with the tries left on a
     * mismatch, and 6983 once no tries are left.
     */
    @Override
    public byte[] verifyPlainPin(byte slot, String expPinLen, byte mode, int timeoutMs) throws PedDevException {
        return verify(expPinLen);
    }

    /**
     * The ICC public key is only checked for a modulus and an exponent. The PIN is never
     * enciphered under it and is compared in the clear, as verifyPlainPin does.
     */
    @Override
    public byte[] verifyCipherPin(byte slot, String expPinLen, RSAPinKey rsaPinKey, byte mode, int timeoutMs) throws PedDevException {
        if (rsaPinKey.getModulus() == null || rsaPinKey.getExponent() == null) {
            throw new PedDevException("no ICC PIN encipherment key");
        }
        return verify(expPinLen);
    }

    // ---- master/session keys ----

    @Override
    public void writeKey(EPedKeyType srcKeyType, byte srcKeyIdx, EPedKeyType destKeyType, byte destKeyIdx, byte[] destKeyValue, ECheckMode checkMode, byte[] checkBuf) throws PedDevException {
        byte[] k = srcKeyIdx == 0 ? destKeyValue.clone() : des(key(srcKeyType, srcKeyIdx), destKeyValue, false, null);
        checkKcv(k, checkMode, checkBuf);
        keys.put(slot(destKeyType, destKeyIdx), k);
    }

    @Override
    public void writeKeyVar(EPedKeyType keyType, byte srcKeyIdx, byte destKeyIdx, byte[] xorVarData, ECheckMode checkMode, byte[] checkBuf) throws PedDevException {
        byte[] k = xor(key(keyType, srcKeyIdx), xorVarData);
        checkKcv(k, checkMode, checkBuf);
        keys.put(slot(keyType, destKeyIdx), k);
    }

    @Override
    public byte[] getKCV(EPedKeyType keyType, byte keyIdx, byte checkMode, byte[] checkBuf) throws PedDevException {
        byte[] data = checkMode == ECheckMode.KCV_ENCRYPT_FIX_DATA.getCheckMode() ? checkBuf : new byte[8];
        return Arrays.copyOf(des(key(keyType, keyIdx), data, true, null), 4);
    }

    @Override
    public byte[] calcDes(byte keyIdx, byte[] dataIn, EPedDesMode mode) throws PedDevException {
        return des(key(EPedKeyType.TDK, keyIdx), dataIn, mode == EPedDesMode.ENCRYPT, null);
    }

    @Override
    public byte[] getMac(byte keyIdx, byte[] dataIn, EPedMacMode mode) throws PedDevException {
        return mac(key(EPedKeyType.TAK, keyIdx), dataIn, mode.getPedMacMode());
    }

    @Override
    public boolean erase() {
        keys.clear();
        dukpt.clear();
        rsaKeys.clear();
        return true;
    }

    // ---- DUKPT (ANSI X9.24-1) ----

    @Override
    public void writeTIK(byte groupIdx, byte srcKeyIdx, byte[] keyValue, byte[] ksn, ECheckMode checkMode, byte[] checkBuf) throws PedDevException {
        byte[] ipek = srcKeyIdx == 0 ? keyValue.clone() : des(key(EPedKeyType.TLK, srcKeyIdx), keyValue, false, null);
        if (ipek.length != 16 || ksn == null || ksn.length != 10) {
            throw new PedDevException("TIK must be 16 bytes and KSN 10 bytes");
        }
        checkKcv(ipek, checkMode, checkBuf);
        dukpt.put((int) groupIdx, new byte[][]{ipek, ksn.clone()});
    }

    private byte[][] group(byte groupIdx) throws PedDevException {
        byte[][] g = dukpt.get((int) groupIdx);
        if (g == null) {
            throw new PedDevException("no DUKPT key in group " + groupIdx);
        }
        return g;
    }

    private static byte[] nonReversible(byte[] key, byte[] reg) throws PedDevException {
        byte[] left = Arrays.copyOf(key, 8);
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        byte[] r = xor(des(left, xor(reg, right), true, null), right);
        byte[] k2 = xor(key, Tlv.hex("C0C0C0C000000000C0C0C0C000000000"));
        byte[] l = xor(des(Arrays.copyOf(k2, 8), xor(reg, Arrays.copyOfRange(k2, 8, 16)), true, null), Arrays.copyOfRange(k2, 8, 16));
        return concat(l, r);
    }

    /** The current transaction key for the group's KSN. */
    private static byte[] transactionKey(byte[][] g) throws PedDevException {
        byte[] key = g[0];
        byte[] ksn = g[1];
        byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
        long counter = ((reg[5] & 0x1FL) << 16) | ((reg[6] & 0xFFL) << 8) | (reg[7] & 0xFFL);
        long r = 0;
        for (int i = 0; i < 8; i++) {
            r = (r << 8) | (reg[i] & 0xFF);
        }
        r &= ~0x1FFFFFL;
        for (long bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                r |= bit;
                key = nonReversible(key, java.nio.ByteBuffer.allocate(8).putLong(r).array());
            }
        }
        return key;
    }

    private static byte[] variant(byte[] key, int lowByte) {
        byte[] v = key.clone();
        v[lowByte] ^= (byte) 0xFF;
        v[lowByte + 8] ^= (byte) 0xFF;
        return v;
    }

    @Override
    public void incDUKPTKsn(byte groupIdx) throws PedDevException {
        byte[] ksn = group(groupIdx)[1];
        long counter = (((ksn[7] & 0x1FL) << 16) | ((ksn[8] & 0xFFL) << 8) | (ksn[9] & 0xFFL)) + 1;
        if (counter > 0x1FFFFF) {
            throw new PedDevException("DUKPT counter exhausted");
        }
        ksn[7] = (byte) ((ksn[7] & 0xE0) | (counter >> 16));
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
    }

    @Override
    public byte[] getDUKPTKsn(byte groupIdx) throws PedDevException {
        return group(groupIdx)[1].clone();
    }

    @Override
    public DUKPTResult getDUKPTPin(byte groupIdx, String expPinLen, byte[] dataIn, EDUKPTPinMode mode, int timeoutMs) throws PedDevException {
        byte[][] g = group(groupIdx);
        int code = mode.getDUKPTPinMode();
        String pin = takePin(expPinLen);
        byte[] block = des(variant(transactionKey(g), 7), pinBlock(pin, dataIn, code & 0x03), true, null);
        DUKPTResult result = new DUKPTResult(g[1].clone(), block);
        if (code < 0x10) { // the *_INC modes advance the KSN afterwards
            incDUKPTKsn(groupIdx);
        }
        return result;
    }

    @Override
    public DUKPTResult getDUPKTMac(byte groupIdx, byte[] dataIn, EDUKPTMacMode mode) throws PedDevException {
        byte[][] g = group(groupIdx);
        int code = mode.getDUKPTMacMode();
        // 0x4x: response MAC key; 0x2x: advance the KSN afterwards; low nibble: MAC algorithm
        byte[] key = variant(transactionKey(g), (code & 0x40) != 0 ? 4 : 6);
        DUKPTResult result = new DUKPTResult(g[1].clone(), mac(key, dataIn, code & 0x0F));
        if ((code & 0x20) != 0) {
            incDUKPTKsn(groupIdx);
        }
        return result;
    }

    @Override
    public DUKPTResult calcDUKPTDes(byte groupIdx, byte keyVarType, byte[] iv, byte[] dataIn, EDUKPTDesMode mode) throws PedDevException {
        byte[][] g = group(groupIdx);
        if (keyVarType != 1 && keyVarType != 2) {
            throw new PedDevException("key variant must be 1 (request) or 2 (response)");
        }
        byte[] key = variant(transactionKey(g), keyVarType == 1 ? 5 : 3);
        int m = mode.getDUKPTDesMode();
        byte[] chain = m >= 2 ? (iv != null ? iv : new byte[8]) : null;
        return new DUKPTResult(g[1].clone(), des(key, dataIn, (m & 1) == 1, chain));
    }

    // ---- RSA ----

    @Override
    public void writeRSAKey(byte keyIdx, RSAKeyInfo keyInfo) throws PedDevException {
        if (keyInfo.getModulus() == null || keyInfo.getExponent() == null) {
            throw new PedDevException("RSA key without modulus or exponent");
        }
        rsaKeys.put((int) keyIdx, keyInfo);
    }

    @Override
    public RSARecoverInfo RSARecover(byte keyIdx, byte[] dataIn) throws PedDevException {
        RSAKeyInfo k = rsaKeys.get((int) keyIdx);
        if (k == null) {
            throw new PedDevException("no RSA key at index " + keyIdx);
        }
        BigInteger n = new BigInteger(1, k.getModulus());
        BigInteger m = new BigInteger(1, dataIn);
        if (dataIn.length != k.getModulus().length || m.compareTo(n) >= 0) {
            throw new PedDevException("data must be as long as the modulus and smaller than it");
        }
        byte[] r = m.modPow(new BigInteger(1, k.getExponent()), n).toByteArray();
        byte[] out = new byte[k.getModulus().length];
        int len = Math.min(r.length, out.length);
        System.arraycopy(r, r.length - len, out, out.length - len, len);
        return new RSARecoverInfo(out, k.getKeyInfo());
    }

    // ---- settings ----

    @Override
    public void setFunctionKey(EFuncKeyMode mode) {
    }

    /**
     * The intervals are only checked for sign and are otherwise ignored, so this stub never limits
     * how often PIN blocks or MACs are asked for.
     */
    @Override
    public void setIntervalTime(int tpkIntervalTimeMs, int takIntervalTimeMs) throws PedDevException {
        if (tpkIntervalTimeMs < 0 || takIntervalTimeMs < 0) {
            throw new PedDevException("negative interval");
        }
    }

    /**
     * This is a fixed string, not a version read from PED firmware.
     */
    @Override
    public String getVersion() {
        return "stand-in PED 1.0";
    }

    /**
     * Empty body: no input box is shown or hidden here, whatever the Bundle holds.
     */
    @Override
    public void showInputBox(boolean show, Bundle bundle) {
    }

    /**
     * Empty body: the keypad layout has no meaning in this stub, since PINs come from
     * Device.keypad.
     */
    @Override
    public void setKeyboardRandom(boolean random) {
    }
}
