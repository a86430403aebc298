// Stand-in for the PAX device SDK: the application cryptogram type (0 AAC, 1 TC, 2 ARQC).
package com.pax.jemv.clcommon;

public class ACType {
    public int type;
}
