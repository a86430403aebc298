// Stand-in for the PAX device SDK: hands out the device access layer of the stand-in terminal (com.pax.standin.Device).
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.standin.Device;

public class DALProxyClient {
    private static final DALProxyClient INSTANCE = new DALProxyClient();

    public static DALProxyClient getInstance() {
        return INSTANCE;
    }

    public IDAL getDal(Context context) throws Exception {
        if (context == null) {
            throw new Exception("no context");
        }
        return Device.get();
    }
}
