// Stand-in for the PAX device SDK: holds the device the EMV kernels use.
package com.pax.jemv.device;

public class DeviceManager {
    private static final DeviceManager INSTANCE = new DeviceManager();
    private IDevice device;

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public void setIDevice(IDevice device) {
        this.device = device;
    }
}
