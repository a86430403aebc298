// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum EDUKPTDesMode {
    ECB_DECRYPTION(0x00), ECB_ENCRYPTION(0x01), CBC_DECRYPTION(0x02), CBC_ENCRYPTION(0x03);

    private final byte code;

    EDUKPTDesMode(int code) {
        this.code = (byte) code;
    }

    public byte getDUKPTDesMode() {
        return code;
    }
}
