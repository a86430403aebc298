/*
 * Represents a set of bit numbers as a hex string, most significant digit first, and mirrors the
 * set bits in a list of positions. Bit p lives in the digit p / 4 + 1 places from the right, with
 * weight 1, 2, 4 or 8 for p % 4 of 0 to 3. The private constructors fill both from one position or
 * from a hex string. isBitSet, trySetBit and clearBitPosition first left-pad the string with '0'
 * so the addressed digit exists, then read or rewrite that one digit and keep the list in step.
 */
package com.sylavex;

import java.util.ArrayList;
import java.util.List;

public final class HexBitSet {

    /**
     * Static int fields equal to the numbers in their names, except Default, which has no
     * initialiser and so holds 0.
     */
    private static int Index26 = 26;
    private static int Index27 = 27;
    private static int Index28 = 28;
    private static int Index29 = 29;
    private static int Index30 = 30;
    private static int Index31 = 31;
    private static int Index32 = 32;
    private static int Index33 = 33;
    private static int Index34 = 34;
    private static int Index35 = 35;
    private static int Index36 = 36;
    private static int Index37 = 37;
    private static int Index38 = 38;
    private static int Index39 = 39;
    private static int Index40 = 40;
    private static int Index60 = 60;
    private static int Index61 = 61;
    private static int Index62 = 62;
    private static int Index63 = 63;
    private static int Index64 = 64;
    private static int Index65 = 65;
    private static int Index66 = 66;
    private static int Index70 = 70;
    private static int Index71 = 71;
    private static int Index72 = 72;
    private static int Index80 = 80;
    private static int Default;
    private static int Index81 = 81;
    private static int Index90 = 90;
    private static int Index91 = 91;
    private static int Index92 = 92;
    private static int Index100 = 100;
    private static int Index101 = 101;
    private static int Index102 = 102;
    private static int Index103 = 103;
    private static int Index104 = 104;
    private static int Index105 = 105;
    private static int Index106 = 106;
    private static int Index107 = 107;
    private static int Index108 = 108;
    private static int Index109 = 109;
    private static int Index110 = 110;
    private static int Index111 = 111;
    private static int Index112 = 112;
    private static int Index113 = 113;
    private static int Index114 = 114;
    private static int Index115 = 115;
    private static int Index116 = 116;
    private static int Index117 = 117;
    private static int Index1 = 1;
    private static int Index2 = 2;
    private static int Index3 = 3;
    private static int Index4 = 4;
    private static int Index5 = 5;
    private static int Index6 = 6;
    private static int Index7 = 7;
    private static int Index8 = 8;
    private static int Index9 = 9;
    private static int Index10 = 10;
    private static int Index11 = 11;
    private static int Index12 = 12;
    private static int Index13 = 13;
    private static int Index14 = 14;
    private static int Index15 = 15;
    private static int Index16 = 16;
    private static int Index17 = 17;
    private static int Index18 = 18;
    private static int Index19 = 19;
    private static int Index20 = 20;
    private static int Index21 = 21;
    private static int Index22 = 22;
    private static int Index23 = 23;
    private static int Index24 = 24;
    private static int Index25 = 25;
    /**
     * Set bit numbers, in ascending order when built from a hex string and otherwise in the order
     * the bits were set; clearBitPosition removes one entry per cleared bit.
     */
    private final List<Integer> positions;
    /**
     * Hex digits, most significant first. The read and edit helpers only ever add '0' on the left,
     * which changes the text but not the value, and toString returns that text padding included.
     */
    private StringBuilder digits;

    private HexBitSet(int position) {
        this.positions = new ArrayList<>();
        // For example, position 6 yields digits "40" and positions [6], while position 0 yields
        // empty digits and no positions.
        this.setBitPosition(position);
    }

    private HexBitSet(String hexString) {
        this.positions = new ArrayList<>();
        this.digits = new StringBuilder(hexString);

        int length = hexString.length();

        for (int i = 0; i < length; i++) {
            // Digit i, counted from the right, holds bits 4i to 4i+3. Example "A1": i = 0 reads 1
            // and records 0; i = 1 reads 10 (binary 1010) and records 5 and 7.
            int digitValue = ByteUtils.hexDigitToInt(hexString.charAt(length - 1 - i));

            if ((digitValue & 0x01) != 0) {
                this.positions.add(i << 2);
            }
            if ((digitValue & 0x02) != 0) {
                this.positions.add((i << 2) + 1);
            }
            if ((digitValue & 0x04) != 0) {
                this.positions.add((i << 2) + 2);
            }
            if ((digitValue & 0x08) != 0) {
                this.positions.add((i << 2) + 3);
            }
        }
    }

    private List<Integer> getPositions() {
        return this.positions;
    }

    private boolean isBitSet(int bitPosition) {
        // Bit p sits in digit p / 4 + 1 from the right. The padding changes the stored text, so
        // even a query can alter toString: "2" becomes "002" after isBitSet(9).
        int digitPosition = (bitPosition / 4) + 1;
        int positionInNibble = bitPosition % 4;

        while (this.digits.length() < digitPosition) {
            this.digits.insert(0, '0');
        }

        int digitValue = ByteUtils.hexDigitToInt(this.digits.charAt(this.digits.length() - digitPosition));

        // Each branch isolates one bit of a digit worth 0 to 15: weight 8 by dividing, weights 4
        // and 2 by first removing the higher weights, and weight 1 by parity. Example: digit 6,
        // bit 1 gives 6 % 8 % 4 = 2, and 2 / 2 = 1.
        if (positionInNibble == 0x03) {
            digitValue = digitValue / 8;
        } else if (positionInNibble == 0x02) {
            digitValue = (digitValue % 8) / 4;
        } else if (positionInNibble == 0x01) {
            digitValue = (digitValue % 8) % 4 / 2;
        } else if (positionInNibble == 0x00) {
            digitValue = digitValue % 2;
        }

        return (digitValue == 1);
    }

    private int setBitPosition(int bitPosition) {
        int result = 1;
        this.digits = new StringBuilder();
        this.positions.clear();

        // Position 0 is refused: the method returns 0 and leaves both digits and positions empty.
        if (bitPosition == 0) {
            return 0;
        }

        this.positions.add(bitPosition);

        int digitPosition = (bitPosition / 4) + 1;
        int positionInNibble = bitPosition % 4;

        // The single non-zero digit is written first and zeros are appended after it, shifting it
        // left; position 6 gives '4', then "40", which is 0x40.
        if (positionInNibble == 0) {
            this.digits.append('1');
        } else if (positionInNibble == 1) {
            this.digits.append('2');
        } else if (positionInNibble == 2) {
            this.digits.append('4');
        } else if (positionInNibble == 3) {
            this.digits.append('8');
        }

        while (this.digits.length() < digitPosition) {
            this.digits.append('0');
        }

        return result;
    }

    private int trySetBit(int bitPosition) {
        int result = 0;

        // Position 0 is refused here too; the method returns 0 without padding or changing
        // anything.
        if (bitPosition != 0) {
            int digitPosition = (bitPosition / 4) + 1;
            int positionInNibble = bitPosition % 4;

            while (this.digits.length() < digitPosition) {
                this.digits.insert(0, '0');
            }

            int rawDigitValue;
            int digitValue = rawDigitValue = ByteUtils.hexDigitToInt(this.digits.charAt(this.digits.length() - digitPosition));

            if (positionInNibble == 0x03) {
                // The weight is added rather than ORed, which is correct only because the new
                // digit is written just when the bit was clear.
                rawDigitValue += 0x08;
                digitValue = digitValue / 8;
            } else if (positionInNibble == 0x02) {
                rawDigitValue += 0x04;
                digitValue = (digitValue % 8) / 4;
            } else if (positionInNibble == 0x01) {
                rawDigitValue += 0x02;
                digitValue = (digitValue % 8) % 4 / 2;
            } else if (positionInNibble == 0x00) {
                rawDigitValue += 0x01;
                digitValue = digitValue % 2;
            }

            // Records the position and returns 1 only when the bit changes; setting a bit that is
            // already set returns 0 and leaves the digits unchanged.
            if (digitValue != 1) {
                this.positions.add(bitPosition);
                char newValue = ByteUtils.intToHexDigit(rawDigitValue);
                this.digits.setCharAt(this.digits.length() - digitPosition, newValue);
                result = 1;
            }
        }

        return result;
    }

    /**
     * Unlike trySetBit, this does not refuse position 0: bit 0 of the last digit is tested and
     * cleared like any other.
     */
    private int clearBitPosition(int bitPosition) {
        int result = 0;
        int digitPosition = (bitPosition / 4) + 1;
        int positionInNibble = bitPosition % 4;

        while (this.digits.length() < digitPosition) {
            this.digits.insert(0, '0');
        }

        int digitValue = ByteUtils.hexDigitToInt(this.digits.charAt(this.digits.length() - digitPosition));

        if (positionInNibble == 0x03) {
            digitValue = digitValue / 8;
        } else if (positionInNibble == 0x02) {
            digitValue = (digitValue % 8) / 4;
        } else if (positionInNibble == 0x01) {
            digitValue = (digitValue % 8) % 4 / 2;
        } else if (positionInNibble == 0x00) {
            digitValue = digitValue % 2;
        }

        boolean currentValue = (digitValue == 1);

        if (currentValue) {
            digitPosition = (bitPosition / 4) + 1;
            positionInNibble = bitPosition % 4;

            while (this.digits.length() < digitPosition) {
                this.digits.insert(0, '0');
            }

            // The digit is read again after the repeated padding, which is now a no-op;
            // subtracting the weight is safe because the bit is known to be set.
            int rawDigitValue = digitValue = ByteUtils.hexDigitToInt(this.digits.charAt(this.digits.length() - digitPosition));

            if (positionInNibble == 0x03) {
                rawDigitValue = digitValue - 8;
            } else if (positionInNibble == 0x02) {
                rawDigitValue = digitValue - 4;
            } else if (positionInNibble == 0x01) {
                rawDigitValue = digitValue - 2;
            } else if (positionInNibble == 0x00) {
                rawDigitValue = digitValue - 1;
            }

            // positions.get(i) is unboxed before ==, so the comparison is numeric, and remove(i)
            // with an int removes by index; only the first matching entry goes.
            for (int i = 0; i < this.positions.size(); i++) {
                if (this.positions.get(i) == bitPosition) {
                    this.positions.remove(i);
                    break;
                }
            }

            char newValue = ByteUtils.intToHexDigit(rawDigitValue);
            this.digits.setCharAt(this.digits.length() - digitPosition, newValue);
            result = 1;
        }

        return result;
    }

    @Override
    public final String toString() {
        return this.digits.toString();
    }

}
