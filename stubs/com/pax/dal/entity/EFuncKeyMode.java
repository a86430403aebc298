// Stand-in for the PAX device SDK: device-layer constants, each with its byte code.
package com.pax.dal.entity;

public enum EFuncKeyMode {
    CLEAR_ALL(-1), CLEAR_LAST(1);

    private final byte code;

    EFuncKeyMode(int code) {
        this.code = (byte) code;
    }

    public byte getFuncKeyMode() {
        return code;
    }
}
