// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum EDUKPTPinMode {
    ISO9564_0_INC(0x00), ISO9564_1_INC(0x01), ISO9564_2_INC(0x02), HKEPS_INC(0x03), ISO9564_0(0x14), ISO9564_1(0x15), ISO9564_2(0x16), HKEPS(0x17);

    private final byte code;

    EDUKPTPinMode(int code) {
        this.code = (byte) code;
    }

    public byte getDUKPTPinMode() {
        return code;
    }
}
