package jaldevan.pl.npf.device;

import com.pax.dal.IDAL;
import com.pax.jemv.device.IDevice;

/**
 * The device the EMV kernels reach the hardware through, over the PAX DAL.
 */
public class DeviceImpl implements IDevice {
    private static DeviceImpl instance;
    private final IDAL dal;

    private DeviceImpl(IDAL dal) {
        this.dal = dal;
    }

    public static synchronized DeviceImpl getInstance(IDAL dal) {
        if (instance == null || instance.dal != dal) {
            instance = new DeviceImpl(dal);
        }
        return instance;
    }
}
