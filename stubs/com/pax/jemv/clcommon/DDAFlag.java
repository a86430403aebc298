// Stand-in for the PAX device SDK: the fDDA outcome (1 performed and passed, 0 failed or not performed).
package com.pax.jemv.clcommon;

public class DDAFlag {
    public int flag;
}
