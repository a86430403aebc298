package com.sylavex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of BER-TLV objects, read from hex text or bytes and written back as upper-case
 * hex by toString(). Tag ints are the big-endian bytes of the tag (0xDFE302 = 14672642, the
 * four-byte 0xDFE28104 = -538803964); lengths use the one-byte form below 128 and 81/82/83/84 above.
 * Integer values are written big-endian in the fewest bytes (at least one) and read back from any
 * length. TlvEncoder is the same class under the name the request builders use.
 */
public class TlvParser implements Iterable<TlvHeader> {

    private final List<TlvHeader> tlvs = new ArrayList<TlvHeader>();

    public TlvParser() {
    }

    /**
     * Parses hex-encoded TLVs; malformed input throws IllegalArgumentException. Null is empty.
     */
    public TlvParser(String hex) {
        this(hex == null ? null : ByteUtils.hexToBytes(hex));
    }

    /**
     * Parses TLV bytes; malformed input throws IllegalArgumentException. Null is empty.
     */
    public TlvParser(byte[] data) {
        if (data == null) {
            return;
        }
        int pos = 0;
        while (pos < data.length) {
            // tag: more bytes follow a first byte whose low five bits are all set, then while
            // the top bit is set (at most four bytes, as TlvHeader.tagByteCount accepts)
            int tag = data[pos] & 0xFF;
            int tagBytes = 1;
            if ((data[pos] & 0x1F) == 0x1F) {
                do {
                    pos++;
                    if (pos >= data.length || ++tagBytes > 4) {
                        throw new IllegalArgumentException("TLV tag truncated or too long at " + pos);
                    }
                    tag = (tag << 8) | (data[pos] & 0xFF);
                } while ((data[pos] & 0x80) != 0);
            }
            pos++;
            if (pos >= data.length) {
                throw new IllegalArgumentException("TLV length missing for tag " + Integer.toHexString(tag));
            }
            int length = data[pos++] & 0xFF;
            if (length > 0x80) {
                int lengthBytes = length & 0x7F;
                if (lengthBytes > 3 || pos + lengthBytes > data.length) {
                    throw new IllegalArgumentException("TLV length invalid for tag " + Integer.toHexString(tag));
                }
                length = 0;
                for (int i = 0; i < lengthBytes; i++) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            } else if (length == 0x80) {
                throw new IllegalArgumentException("TLV indefinite length for tag " + Integer.toHexString(tag));
            }
            if (pos + length > data.length) {
                throw new IllegalArgumentException("TLV value truncated for tag " + Integer.toHexString(tag));
            }
            byte[] value = new byte[length];
            System.arraycopy(data, pos, value, 0, length);
            pos += length;
            tlvs.add(new TlvHeader(tag, length, value));
        }
    }

    @Override
    public Iterator<TlvHeader> iterator() {
        return tlvs.iterator();
    }

    /**
     * First TLV with this tag, or null.
     */
    public TlvHeader getTag(int tag) {
        for (TlvHeader tlv : tlvs) {
            if (tlv.tagNumber == tag) {
                return tlv;
            }
        }
        return null;
    }

    public void add(TlvHeader tlv) {
        tlvs.add(tlv);
    }

    private void putBytes(int tag, byte[] value) {
        tlvs.add(new TlvHeader(tag, value.length, value));
    }

    /**
     * Value given as hex text; null is an empty value.
     */
    public void put(int tag, String hex) {
        putBytes(tag, hex == null ? new byte[0] : ByteUtils.hexToBytes(hex));
    }

    /**
     * Value is the text's UTF-8 bytes; null is an empty value.
     */
    public void putText(int tag, String text) {
        putBytes(tag, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    public void put(int tag, long value) {
        int size = 1;
        while (size < 8 && (value >>> (8 * size)) != 0) {
            size++;
        }
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[size - 1 - i] = (byte) (value >>> (8 * i));
        }
        putBytes(tag, bytes);
    }

    public void put(int tag, int value) {
        put(tag, value & 0xFFFFFFFFL);
    }

    public void put(int tag, boolean value) {
        putBytes(tag, new byte[] { (byte) (value ? 1 : 0) });
    }

    /**
     * Constructed TLV: the value is the encoding of the inner list.
     */
    public void put(int tag, TlvParser inner) {
        putBytes(tag, inner.encode());
    }

    private byte[] encode() {
        return ByteUtils.hexToBytes(toString());
    }

    /**
     * Upper-case hex of all TLVs in order.
     */
    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        for (TlvHeader tlv : tlvs) {
            int tag = tlv.tagNumber;
            int tagBytes = (tag & 0xFF000000) != 0 ? 4 : (tag & 0xFF0000) != 0 ? 3 : (tag & 0xFF00) != 0 ? 2 : 1;
            for (int i = tagBytes - 1; i >= 0; i--) {
                hex.append(ByteUtils.toHexString(new byte[] { (byte) (tag >>> (8 * i)) }));
            }
            byte[] data = tlv.data == null ? new byte[0] : tlv.data;
            int length = data.length;
            if (length < 0x80) {
                hex.append(ByteUtils.toHexString(new byte[] { (byte) length }));
            } else if (length < 0x100) {
                hex.append("81").append(ByteUtils.toHexString(new byte[] { (byte) length }));
            } else if (length < 0x10000) {
                hex.append("82").append(ByteUtils.toHexString(new byte[] { (byte) (length >> 8), (byte) length }));
            } else {
                hex.append("83").append(ByteUtils.toHexString(new byte[] { (byte) (length >> 16), (byte) (length >> 8), (byte) length }));
            }
            hex.append(ByteUtils.toHexString(data));
        }
        return hex.toString();
    }

    /**
     * Big-endian unsigned value of any number of bytes (only the low 64 bits kept); null is 0.
     */
    public static long toLong(byte[] data) {
        long value = 0;
        if (data != null) {
            for (byte b : data) {
                value = (value << 8) | (b & 0xFF);
            }
        }
        return value;
    }

    public static int toInt(byte[] data) {
        return (int) toLong(data);
    }

    /**
     * True when any byte is non-zero.
     */
    public static boolean toBoolean(byte[] data) {
        if (data != null) {
            for (byte b : data) {
                if (b != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
