// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum EDetectMode {
    ISO14443_AB(0x00), EMV_AB(0x01), ONLY_A(0x41), ONLY_B(0x42), ONLY_M(0x4D);

    private final byte code;

    EDetectMode(int code) {
        this.code = (byte) code;
    }

    public byte getDetectMode() {
        return code;
    }
}
