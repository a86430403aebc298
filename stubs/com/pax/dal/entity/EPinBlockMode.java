// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum EPinBlockMode {
    ISO9564_0(0x00), ISO9564_1(0x01), ISO9564_3(0x02), HKEPS(0x03);

    private final byte code;

    EPinBlockMode(int code) {
        this.code = (byte) code;
    }

    public byte getPinBlockMode() {
        return code;
    }
}
