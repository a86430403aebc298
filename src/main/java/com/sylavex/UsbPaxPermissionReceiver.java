/*
 * Handles the USB permission broadcast: for the matching action it logs whether the device was
 * granted, then calls notify() on itself. UsbPaxThread.requestUsbPermission waits on this
 * receiver's monitor, so the notify is what lets that waiting thread go on and read the result
 * from UsbManager.
 */
package com.sylavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sylavex.common.nepsa.utils.SylavexLogger;

final class UsbPaxPermissionReceiver extends BroadcastReceiver
{
    private UsbPaxThread owner;

    UsbPaxPermissionReceiver(UsbPaxThread owner) {
        super();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Same action string as the IntentFilter and PendingIntent built in
        // UsbPaxThread.registerPermissionReceiver.
        if (action.equals("com.sylavex.mpos.USB_PERMISSION"))
        {
            synchronized (this){
                UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    SylavexLogger.sylavexLogger.info("[USB PAX THREAD] permission granted for USB device: " + usbDevice);
                }
                else {
                    SylavexLogger.sylavexLogger.info("[USB PAX THREAD] permission denied for USB device: " + usbDevice);
                }
                // notify() needs this object's monitor, which the enclosing synchronized block
                // holds; it wakes the thread blocked in receiver.wait().
                notify();
            }
        }
    }
}
