/*
 * Keeps a fixed 20-byte flag field in which each DataTag names one bit: tag.group picks the byte,
 * counting from 1, and tag.bitNumber picks the bit, 1 meaning 0x01 up to 8 meaning 0x80. The field
 * is loaded from a hex string or starts empty, is changed by setTag and clearTag, and is read by
 * hasTag. getSetTags lists the set tags, and FlagIterator walks that list.
 */
package com.sylavex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ByteFlagSet implements Iterable<DataTag> {
    /**
     * Groups 1 to 20 map to indexes 0 to 19; any other group makes setTag, clearTag and hasTag
     * throw ArrayIndexOutOfBoundsException.
     */
    private byte[] bits = new byte[20];

    public ByteFlagSet(String flags) {
        // copy the decoded hex flags into the array
        byte[] flagBytes = ByteUtils.hexToBytes(flags);
        // A shorter decoded array leaves the remaining bytes zero; more than 20 decoded bytes
        // makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(flagBytes, 0, bits, 0, flagBytes.length);
    }

    public ByteFlagSet() {
    }

    /**
     * Returns the set tags in the order DataTag.values() lists them.
     */
    public final List<DataTag> getSetTags() {
        List<DataTag> tags = new ArrayList<DataTag>();
        for (DataTag tag : DataTag.values()) {
            if (hasTag(tag))
                tags.add(tag);
        }
        return tags;
    }

    public final void setTag(DataTag tag) {
        // Example: group 3 with bitNumber 5 ORs 0x10 into bits[2]. A bitNumber outside 1 to 8
        // matches no case and changes nothing.
        switch (tag.bitNumber) {
            case 1:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] | 0x01);
                break;
            case 2:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] | 0x02);
                break;
            case 3:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] | 0x04);
                break;
            case 4:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] | 0x08);
                break;
            case 5:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] | 0x10);
                break;
            case 6:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] | 0x20);
                break;
            case 7:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] | 0x40);
                break;
            case 8:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] | 0x80);
        }
    }

    public final void clearTag(DataTag tag) {
        // Each mask keeps every bit but the tag's own; the int result is cast back to byte, which
        // keeps the low 8 bits. A bitNumber outside 1 to 8 changes nothing.
        switch (tag.bitNumber) {
            case 1:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] & 0xFE);
                break;
            case 2:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] & 0xFD);
                break;
            case 3:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] & 0xFB);
                break;
            case 4:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] & 0xF7);
                break;
            case 5:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] & 0xEF);
                break;
            case 6:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] & 0xDF);
                break;
            case 7:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] & 0xBF);
                break;
            case 8:
                bits[tag.group - 1] = (byte) (bits[tag.group - 1] & 0x7F);
        }
    }

    public final boolean hasTag(DataTag tag) {
        boolean exists = true;

        // The default case covers bitNumber 8 and also every value outside 1 to 7, so such tags
        // test 0x80.
        switch (tag.bitNumber) {
            case 1:
                if ((bits[tag.group - 1] & 0x01) == 0)
                    exists = false;
                break;
            case 2:
                if ((bits[tag.group - 1] & 0x02) == 0)
                    exists = false;
                break;
            case 3:
                if ((bits[tag.group - 1] & 0x04) == 0)
                    exists = false;
                break;
            case 4:
                if ((bits[tag.group - 1] & 0x08) == 0)
                    exists = false;
                break;
            case 5:
                if ((bits[tag.group - 1] & 0x10) == 0)
                    exists = false;
                break;
            case 6:
                if ((bits[tag.group - 1] & 0x20) == 0)
                    exists = false;
                break;
            case 7:
                if ((bits[tag.group - 1] & 0x40) == 0)
                    exists = false;
                break;
            default:
                if ((bits[tag.group - 1] & 0x80) == 0)
                    exists = false;
                break;
        }

        return exists;
    }

    @Override
    public final Iterator<DataTag> iterator() {
        // The iterator takes the set-tag list when it is created, so later setTag or clearTag
        // calls don't reach an iterator that already exists.
        return new FlagIterator<DataTag>(this);
    }

    @Override
    public final String toString() {
        return ByteUtils.toHexString(bits);
    }
}
