package com.sylavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sylavex.common.client.helper.NepClientHelper;

/**
 * Handles the permission broadcast like UsbPaxPermissionReceiver but logs through NepClientHelper.
 * notify() wakes only a thread waiting on this very receiver object, and the grant flag is only
 * logged.
 */
public final class UsbPermissionListener extends BroadcastReceiver
{

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals("com.sylavex.mpos.USB_PERMISSION"))
        {
            synchronized (this)
            {
                UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                {
                    NepClientHelper.getLogger().info("permission granted for USB device: " + usbDevice);
                }
                else
                {
                    NepClientHelper.getLogger().info("permission denied for USB device: " + usbDevice);
                }
                notify();
            }
        }
    }
}
