// Stand-in for the PAX device SDK: the kernel type chosen at final selection.
package com.pax.jemv.clcommon;

public class KernType {
    public byte kernType;
}
