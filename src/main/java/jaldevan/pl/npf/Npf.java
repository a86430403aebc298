/*
 * Loads the native libraries and holds three static entry points, pal, emv and ctls, which stay
 * null until initialize runs, so initialize must be called before any of them is used. initialize
 * builds the device-access and graphics proxies from an Android context. It hands the same
 * device-access object to pal, to ctls and to the device registered with DeviceManager.
 */
package jaldevan.pl.npf;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.gl.IGL;
import com.pax.gl.impl.GLProxy;
import com.pax.jemv.device.DeviceManager;
import com.pax.neptunelite.api.DALProxyClient;

import jaldevan.pl.npf.device.DeviceImpl;

public class Npf {
    static {
        System.loadLibrary("F_DEVICE_LIB_Android");
        System.loadLibrary("F_PUBLIC_LIB_Android");
        System.loadLibrary("JniEntry_V1.00.00_20171113_2");
        System.loadLibrary("JniMC_V1.00.00_20170616");
        System.loadLibrary("JniWave_V1.00.00_20171010");
        System.loadLibrary("F_ENTRY_LIB_Android");
        System.loadLibrary("F_MC_LIB_Android");
        System.loadLibrary("F_WAVE_LIB_Android");
        System.loadLibrary("JniEMV_V1.00.00_20170721");
        System.loadLibrary("F_EMV_LIB_Android");
    }

    public static PalInterface pal;
    public static EmvInterface emv;
    public static CtlsInterface ctls;

    /**
     * Any failure is rethrown as an unchecked exception. Fields assigned before the failure keep their new
     * values and the rest keep their old ones.
     */
    public static void initialize(Context applicationContext) {
        try {
            IDAL dal = DALProxyClient.getInstance().getDal(applicationContext);
            IGL gl = new GLProxy(applicationContext).getGL();

            Npf.pal = new PalImplementation(dal, gl);
            Npf.emv = new EmvImplementation();
            Npf.ctls = new CtlsImplementation(dal);

            DeviceManager.getInstance().setIDevice(DeviceImpl.getInstance(dal));
        } catch (Exception e) {
            throw new RuntimeException("Npf initialisation failed", e);
        }
    }
}
