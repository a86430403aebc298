// Stand-in for the PAX device SDK: entry-point pre-processing parameters.
package com.pax.jemv.clcommon;

public class Clss_PreProcInfo {
}
