// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum EBeepMode {
    FREQUENCE_LEVEL_0(0x00), FREQUENCE_LEVEL_1(0x01), FREQUENCE_LEVEL_2(0x02), FREQUENCE_LEVEL_3(0x03), FREQUENCE_LEVEL_4(0x04), FREQUENCE_LEVEL_5(0x05), FREQUENCE_LEVEL_6(0x06);

    private final byte code;

    EBeepMode(int code) {
        this.code = (byte) code;
    }

    public byte getBeepMode() {
        return code;
    }
}
