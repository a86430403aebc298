package com.sylavex;

import java.util.Base64;

/**
 * Byte, hex, time and CRC helpers. ThreadUtil extends this class (its callers reach these helpers
 * through it) and adds the two app-private file helpers.
 */
public class ByteUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    ByteUtils() {
    }

    /**
     * Upper-case hex, no separators. A null array gives an empty string.
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }

    /**
     * Hex text to bytes; an odd length or a non-hex digit throws IllegalArgumentException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] data = new byte[hex.length() / 2];
        if (copyHexToBytes(data, 0, hex, 0, data.length) != data.length) {
            throw new IllegalArgumentException("invalid hex: " + hex);
        }
        return data;
    }

    /**
     * Decodes count bytes of hex starting at character hexPos into dst from dstOff. Returns the
     * number of bytes copied: fewer than count when the text ends or holds a non-hex digit.
     */
    public static int copyHexToBytes(byte[] dst, int dstOff, String hex, int hexPos, int count) {
        int copied = 0;
        while (copied < count && hexPos + 1 < hex.length()) {
            int high = hexDigitToInt(hex.charAt(hexPos));
            int low = hexDigitToInt(hex.charAt(hexPos + 1));
            if (high < 0 || low < 0) {
                break;
            }
            dst[dstOff + copied] = (byte) ((high << 4) | low);
            copied++;
            hexPos += 2;
        }
        return copied;
    }

    /**
     * Value 0..15 of a hex digit (either case), -1 for any other character.
     */
    public static int hexDigitToInt(char c) {
        return Character.digit(c, 16);
    }

    /**
     * Upper-case hex digit of the low four bits.
     */
    public static char intToHexDigit(int value) {
        return HEX_DIGITS[value & 0x0F];
    }

    /**
     * Base64 text (as the server sends tickets and print outputs) to bytes; null for null or
     * text that is not Base64.
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Printable rendering for logs: printable ASCII kept, other bytes as &lt;XX&gt;.
     */
    public static String toText(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            if (b >= 0x20 && b < 0x7F) {
                text.append((char) b);
            } else {
                text.append('<').append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]).append('>');
            }
        }
        return text.toString();
    }

    /**
     * Hex dump for logs; direction 0 is received, 1 is sent.
     */
    public static String dumpBuffer(int direction, byte[] data, int offset, int length) {
        StringBuilder dump = new StringBuilder(direction == 0 ? "<< " : ">> ");
        dump.append(length).append(" bytes:");
        for (int i = 0; i < length; i++) {
            if (i % 16 == 0) {
                dump.append('\n');
            } else {
                dump.append(' ');
            }
            byte b = data[offset + i];
            dump.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return dump.toString();
    }

    /**
     * True once ms milliseconds have passed since start (System.currentTimeMillis); ms 0 is
     * always elapsed.
     */
    public static boolean isElapsed(long start, long ms) {
        return System.currentTimeMillis() - start >= ms;
    }

    /**
     * Sleeps, ending early (with the interrupt flag kept) when the thread is interrupted.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Continues a CRC-16 (CCITT polynomial 0x1021, most significant bit first) over data[0..length).
     */
    public static int updateCrc(byte[] data, int length, int crc) {
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    public static int computeCrc(byte[] data, int length) {
        return updateCrc(data, length, 0xFFFF);
    }

    public static boolean checkCrc(byte[] data, int length, int expected) {
        return computeCrc(data, length) == expected;
    }
}
