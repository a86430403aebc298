// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum ECheckMode {
    KCV_NONE(0x00), KCV_ENCRYPT_0(0x01), KCV_ENCRYPT_FIX_DATA(0x02), KCV_MAC_INPUT_DATA(0x03), KCV_SM4_ENCRYPT_0(0x04);

    private final byte code;

    ECheckMode(int code) {
        this.code = (byte) code;
    }

    public byte getCheckMode() {
        return code;
    }
}
