// Stand-in for the PAX device SDK: system functions (beeper, terminal info, clock, random).
package com.pax.dal;

import com.pax.dal.entity.EBeepMode;
import com.pax.dal.entity.ETermInfoKey;

import java.util.Map;

public interface ISys {
    boolean beep(EBeepMode mode, int timeMs);
    Map<ETermInfoKey, String> getTermInfo();
    /** yyyyMMddHHmmss */
    String getDate();
    void setDate(String date);
    byte[] getRandom(int len);
}
