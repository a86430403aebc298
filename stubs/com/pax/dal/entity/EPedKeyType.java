// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum EPedKeyType {
    TLK(0x01), TMK(0x02), TPK(0x03), TAK(0x04), TDK(0x05), TIK(0x07), SM2_PUB_KEY(0x31), SM2_PVT_KEY(0x30), SM4_TAK(0x34), SM4_TDK(0x35), SM4_TMK(0x32), SM4_TPK(0x33);

    private final byte code;

    EPedKeyType(int code) {
        this.code = (byte) code;
    }

    public byte getPedkeyType() {
        return code;
    }
}
