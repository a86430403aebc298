/*
 * Carries one TLV object's tag number, data length and data in public mutable fields, and offers a
 * static helper that measures a tag inside a hex-encoded stream. tagByteCount reads the tag one
 * byte, or two hex characters, at a time by the BER-TLV tag rules. A first byte whose low five
 * bits are all set announces more tag bytes, and each following byte with its top bit set
 * announces another, up to four bytes in all. The result counts hex characters, the same units as
 * the position argument.
 */
package com.sylavex;

/**
 * Holds the tag number, the data length and the data of a TLV object.
 */
public final class TlvHeader {
    /**
     * Public and writable with no checks; dataLength is never compared with data.length, so the
     * two can disagree.
     */
    public int tagNumber;
    public int dataLength;
    /**
     * Holds the array passed to the constructor as is, so later changes to that array show up
     * here.
     */
    public byte[] data;

    /**
     * Private static, non-final int fields, each initialised to the number in its name, with
     * ConstNeg marking negative values. Being non-final, they aren't compile-time constants and
     * can't serve as switch case labels; only code inside TlvHeader can reach them by name.
     */
    private static int Const14672680 = 14672680;
    private static int Const14672425 = 14672425;
    private static int Const14672426 = 14672426;
    private static int Const14672427 = 14672427;
    private static int Const14672428 = 14672428;
    private static int Const14672685 = 14672685;
    private static int Const14672430 = 14672430;
    private static int Const14672175 = 14672175;
    private static int Const14672688 = 14672688;
    private static int Const14672689 = 14672689;
    private static int Const14672434 = 14672434;
    private static int Const14672435 = 14672435;
    private static int Const14672692 = 14672692;
    private static int Const14672693 = 14672693;
    private static int Const14672694 = 14672694;
    private static int Const14672695 = 14672695;
    private static int Const14672696 = 14672696;
    private static int Const14672697 = 14672697;
    private static int Const14672698 = 14672698;
    private static int Const14672443 = 14672443;
    private static int Const14672700 = 14672700;
    private static int Const14672701 = 14672701;
    private static int Const14672702 = 14672702;
    private static int Const14672703 = 14672703;
    private static int Const16769856 = 16769856;
    private static int Const14672449 = 14672449;
    private static int Const14672476 = 14672476;
    private static int Const14672477 = 14672477;
    private static int Const14672734 = 14672734;
    private static int Const14672223 = 14672223;
    private static int Const14672736 = 14672736;
    private static int Const14672737 = 14672737;
    private static int Const14672738 = 14672738;
    private static int Const14672483 = 14672483;
    private static int Const16769892 = 16769892;
    private static int Const14672485 = 14672485;
    private static int Const14672486 = 14672486;
    private static int Const14672487 = 14672487;
    private static int Const14672488 = 14672488;
    private static int Const14672489 = 14672489;
    private static int Const14672746 = 14672746;
    private static int Const14672747 = 14672747;
    private static int Const16769900 = 16769900;
    private static int Const16769901 = 16769901;
    private static int Const14672750 = 14672750;
    private static int Const14672751 = 14672751;
    private static int Const14672496 = 14672496;
    private static int Const14672497 = 14672497;
    private static int Const14672242 = 14672242;
    private static int Const14672755 = 14672755;
    private static int Const14672756 = 14672756;
    private static int Const14672757 = 14672757;
    private static int Const14672450 = 14672450;
    private static int Const14672451 = 14672451;
    private static int Const14672708 = 14672708;
    private static int Const14672709 = 14672709;
    private static int Const14672710 = 14672710;
    private static int Const14672711 = 14672711;
    private static int Const14672456 = 14672456;
    private static int Const14672713 = 14672713;
    private static int Const14672458 = 14672458;
    private static int Const14672715 = 14672715;
    private static int Const14672716 = 14672716;
    private static int Const14672205 = 14672205;
    private static int Const16769870 = 16769870;
    private static int Const14672719 = 14672719;
    private static int Const14672720 = 14672720;
    private static int Const14672721 = 14672721;
    private static int Const16769874 = 16769874;
    private static int Const16769875 = 16769875;
    private static int Const16769876 = 16769876;
    private static int Const16769877 = 16769877;
    private static int Const16769878 = 16769878;
    private static int Const16769879 = 16769879;
    private static int Const16769880 = 16769880;
    private static int Const14672729 = 14672729;
    private static int Const14672474 = 14672474;
    private static int Const14672475 = 14672475;
    private static int ConstNeg538738416 = -538738416;
    private static int ConstNeg2064111 = -2064111;
    private static int ConstNeg538869478 = -538869478;
    private static int ConstNeg538738400 = -538738400;
    private static int ConstNeg2064090 = -2064090;
    private static int ConstNeg538738393 = -538738393;
    private static int ConstNeg538738392 = -538738392;
    private static int ConstNeg2064085 = -2064085;
    private static int ConstNeg2064084 = -2064084;
    private static int ConstNeg538738387 = -538738387;
    private static int ConstNeg538738382 = -538738382;
    private static int ConstNeg538738381 = -538738381;
    private static int ConstNeg538738380 = -538738380;
    private static int ConstNeg538803914 = -538803914;
    private static int ConstNeg538738378 = -538738378;
    private static int ConstNeg538869449 = -538869449;
    private static int ConstNeg538738376 = -538738376;
    private static int ConstNeg2064071 = -2064071;
    private static int ConstNeg538869443 = -538869443;
    private static int ConstNeg538803909 = -538803909;
    private static int ConstNeg538803908 = -538803908;
    private static int ConstNeg538738370 = -538738370;
    private static int ConstNeg538738369 = -538738369;
    private static int ConstNeg2064064 = -2064064;
    private static int ConstNeg2064063 = -2064063;
    private static int ConstNeg538738366 = -538738366;
    private static int Const14672758 = 14672758;
    private static int Const16769911 = 16769911;
    private static int Const14672760 = 14672760;
    private static int Const14672761 = 14672761;
    private static int Const14672506 = 14672506;
    private static int Const16769147 = 16769147;
    private static int Const14672508 = 14672508;
    private static int Const14672509 = 14672509;
    private static int Const14672510 = 14672510;
    private static int Const14672767 = 14672767;
    private static int ConstNeg538803968 = -538803968;
    private static int ConstNeg538803967 = -538803967;
    private static int ConstNeg2064126 = -2064126;
    private static int ConstNeg538869501 = -538869501;
    private static int ConstNeg538803964 = -538803964;
    private static int ConstNeg538869499 = -538869499;
    private static int ConstNeg538869498 = -538869498;
    private static int ConstNeg538738425 = -538738425;
    private static int ConstNeg538803960 = -538803960;
    private static int ConstNeg538803959 = -538803959;
    private static int ConstNeg538803958 = -538803958;
    private static int ConstNeg538738421 = -538738421;
    private static int ConstNeg538803956 = -538803956;
    private static int ConstNeg2064115 = -2064115;
    private static int ConstNeg538738418 = -538738418;
    private static int ConstNeg538738417 = -538738417;
    private static int ConstNeg538738334 = -538738334;
    private static int ConstNeg538803869 = -538803869;
    private static int ConstNeg538738332 = -538738332;
    private static int ConstNeg538738331 = -538738331;
    private static int ConstNeg538869402 = -538869402;
    private static int ConstNeg538803865 = -538803865;
    private static int ConstNeg538803864 = -538803864;
    private static int ConstNeg538803863 = -538803863;
    private static int ConstNeg538869398 = -538869398;
    private static int ConstNeg538738324 = -538738324;
    private static int ConstNeg538738323 = -538738323;
    private static int ConstNeg538738322 = -538738322;
    private static int ConstNeg538738365 = -538738365;
    private static int ConstNeg538738364 = -538738364;
    private static int ConstNeg538869435 = -538869435;
    private static int ConstNeg538738362 = -538738362;
    private static int ConstNeg538738361 = -538738361;
    private static int ConstNeg538738360 = -538738360;
    private static int ConstNeg538738359 = -538738359;
    private static int ConstNeg538738358 = -538738358;
    private static int ConstNeg538803893 = -538803893;
    private static int ConstNeg538803888 = -538803888;
    private static int ConstNeg538738351 = -538738351;
    private static int ConstNeg2064046 = -2064046;
    private static int ConstNeg538738349 = -538738349;
    private static int ConstNeg538738348 = -538738348;
    private static int ConstNeg538738347 = -538738347;
    private static int ConstNeg538803882 = -538803882;
    private static int ConstNeg538803881 = -538803881;
    private static int ConstNeg538738344 = -538738344;
    private static int ConstNeg2064039 = -2064039;
    private static int ConstNeg538738342 = -538738342;
    private static int ConstNeg538738341 = -538738341;
    private static int ConstNeg538738340 = -538738340;
    private static int ConstNeg538803875 = -538803875;
    private static int ConstNeg538803873 = -538803873;
    private static int ConstNeg2064032 = -2064032;
    private static int ConstNeg538803871 = -538803871;
    private static int Const14672129 = 14672129;
    private static int Const14672642 = 14672642;
    private static int Const14672131 = 14672131;
    private static int Const14672646 = 14672646;
    private static int Const14672647 = 14672647;
    private static int Const14672648 = 14672648;
    private static int Const14672657 = 14672657;
    private static int Const14672658 = 14672658;
    private static int Const14672659 = 14672659;
    private static int Const14672660 = 14672660;
    private static int Const14672661 = 14672661;
    private static int Const14672406 = 14672406;
    private static int Const14672663 = 14672663;
    private static int Const14672664 = 14672664;
    private static int Const14672409 = 14672409;
    private static int Const14672158 = 14672158;
    private static int Const14672160 = 14672160;
    private static int Const14672161 = 14672161;
    private static int Const14672162 = 14672162;
    private static int Const14672675 = 14672675;
    private static int Const14672676 = 14672676;
    private static int Const14672677 = 14672677;
    private static int Const14672678 = 14672678;

    /**
     * Create a new TlvHeader object with given properties.
     *
     * @param tagNumber The TLV-identifier
     * @param dataLength The length of <code>data</code>
     * @param data The TLV-object's Data
     */
    public TlvHeader(int tagNumber, int dataLength, byte[] data) {
        // Stores the values as given, with no copy and no validation, so a negative length or a
        // null array is accepted.
        this.tagNumber = tagNumber;
        this.dataLength = dataLength;
        this.data = data;
    }

    /**
     * Leaves tagNumber and dataLength at 0 and data null until the fields are assigned.
     */
    public TlvHeader() {
    }

    /**
     * Returns the tag-size in hex characters (two per tag byte) of a hex-encoded TLV-object.
     * Requires the starting position of the TLV-object.
     *
     * @param source The hex-encoded TLV object
     * @param position The tag-starting position in <code>source</code>
     *
     * @return 0 if <code>source</code> is too short, -1 if an error occurred, the tag size otherwise.
     */
    public static int tagByteCount(String source, int position) {
        // Stays -1 for a null source, for a failed hex copy, for a continued tag that runs out of
        // input, and for a tag needing more than four bytes.
        int size = -1;

        // A null source skips every check and returns -1.
        if (source != null) {
            // Lengths count hex characters, so one whole byte needs position + 2 to fit. Only a
            // missing first byte gives 0; for example, source "5" at position 0 holds one
            // character, fewer than the two needed.
            if (source.length() < position + 2) {
                // buffer underrun.
                size = 0;
            } else {
                // One-byte buffer reused for every read; copyHexToBytes must report exactly one
                // byte copied, or size keeps -1.
                byte[] uint = new byte[1];
                // copy first byte and get tag size.
                if (ByteUtils.copyHexToBytes(uint, 0, source, position, 1) == 1) {
                    // uint[0] is a signed byte, but & 31 and the later & 128 promote it to int and
                    // isolate the same bits as on the unsigned value. Example: "5A" gives 0x5A &
                    // 31 = 26, so the size is 2; "1F" gives 31, so the tag continues.
                    if ((uint[0] & 31) != 31) {
                        // single-byte tag
                        size = 2;
                    } else {
                        // Advances two hex characters to the next byte; position is a local copy,
                        // so the caller's value is unchanged.
                        position += 2;

                        // A missing second byte yields -1, not 0, because the underrun check above
                        // covers only the first byte.
                        if (source.length() >= position + 2 && ByteUtils.copyHexToBytes(uint, 0, source, position, 1) == 1) {
                            // A clear bit 7 ends the tag: "1F05" gives 4, while "1F81" needs a
                            // third byte.
                            if ((uint[0] & 128) != 128) {
                                // two-byte tag
                                size = 4;
                            } else {
                                position += 2;

                                // The third byte follows the same rule: "1F8105" ends at 0x05 and
                                // gives 6, and a short source here leaves -1.
                                if (source.length() >= position + 2 && ByteUtils.copyHexToBytes(uint, 0, source, position, 1) == 1) {
                                    if ((uint[0] & 128) != 128) {
                                        // three-byte tag
                                        size = 6;
                                    } else {
                                        // The fourth byte is the last one allowed: "1F818105"
                                        // gives 8, while "1F818181" leaves -1 whatever follows.
                                        position += 2;

                                        // a four-byte tag is valid only if the first bit of its last byte is not set.
                                        if (source.length() >= position + 2
                                                && ByteUtils.copyHexToBytes(uint, 0, source, position, 1) == 1
                                                && (uint[0] & 128) != 128) {
                                            // Only this step folds the top-bit test into the
                                            // condition, since no fifth byte is read: a set bit
                                            // leaves size at -1.
                                            size = 8;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Counts hex characters, two per tag byte: 2, 4, 6 or 8 on success, 0 when the first byte
        // is missing, and -1 otherwise.
        return size;
    }
}
