// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum EDUKPTMacMode {
    MODE_00(0x00), MODE_01(0x01), MODE_02(0x02), MODE_20(0x20), MODE_21(0x21), MODE_22(0x22), MODE_40(0x40), MODE_41(0x41), MODE_42(0x42);

    private final byte code;

    EDUKPTMacMode(int code) {
        this.code = (byte) code;
    }

    public byte getDUKPTMacMode() {
        return code;
    }
}
