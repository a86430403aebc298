// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum EPedMacMode {
    MODE_00(0x00), MODE_01(0x01), MODE_02(0x02);

    private final byte code;

    EPedMacMode(int code) {
        this.code = (byte) code;
    }

    public byte getPedMacMode() {
        return code;
    }
}
