// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum EFontTypeExtCode {
    FONT_16_16(0x00), FONT_24_24(0x01), FONT_16_32(0x02), FONT_24_48(0x03), FONT_32_16(0x04), FONT_48_24(0x05), FONT_32_32(0x06), FONT_48_48(0x07);

    private final byte code;

    EFontTypeExtCode(int code) {
        this.code = (byte) code;
    }

    public byte getFontTypeExtCode() {
        return code;
    }
}
