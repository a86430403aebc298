// Stand-in for the PAX device SDK: the hardware interface the EMV kernels call back into (the stand-in kernels need none of it).
package com.pax.jemv.device;

public interface IDevice {
}
