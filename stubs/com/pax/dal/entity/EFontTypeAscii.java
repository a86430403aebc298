// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum EFontTypeAscii {
    FONT_8_16(0x00), FONT_16_24(0x01), FONT_8_32(0x02), FONT_16_48(0x03), FONT_16_16(0x04), FONT_32_24(0x05), FONT_16_32(0x06), FONT_32_48(0x07);

    private final byte code;

    EFontTypeAscii(int code) {
        this.code = (byte) code;
    }

    public byte getFontTypeAscii() {
        return code;
    }
}
