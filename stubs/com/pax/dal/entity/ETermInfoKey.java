// Stand-in for the PAX device SDK: device-layer constants.
package com.pax.dal.entity;

public enum ETermInfoKey {
    SN, MODEL, SP_VER, AP_VER, BIOS_VER, MON_VER, MAINB_VER, PORTB_CFG, EXTB_CFG, MAGB_CFG, RF_TYPE, RPC_VER, CSN
}
