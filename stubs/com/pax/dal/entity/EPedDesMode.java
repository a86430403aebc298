// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum EPedDesMode {
    ENCRYPT(0x01), DECRYPT(0x00);

    private final byte code;

    EPedDesMode(int code) {
        this.code = (byte) code;
    }

    public byte getPedDesMode() {
        return code;
    }
}
