package com.sylavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sylavex.common.nepsa.utils.SylavexLogger;

/**
 * Wakes the thread blocked in UsbCardReaderThread.ensurePermission once the USB permission dialog
 * is answered.
 */
final class UsbPermissionReceiver extends BroadcastReceiver {

    private UsbCardReaderThread reader;

    UsbPermissionReceiver(UsbCardReaderThread reader) {
    }

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     * <p/>
     * <p/>
     * if intent is a match for the USB permission action, logs whether the permission
     * was granted for the attached USB device and wakes up the waiting thread
     *
     * @param context receiver context
     * @param intent  use USB permission
     */
    @Override

    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Same action string as the IntentFilter and PendingIntent built in
        // registerPermissionReceiver.
        if (action.equals("com.sylavex.mpos.USB_PERMISSION")) {
            // notify() requires holding this object's monitor, which the waiting thread releases
            // inside wait().
            synchronized (this) {
                final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The granted flag is only logged. The waiting side re-checks with
                // UsbManager.hasPermission.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    SylavexLogger.sylavexLogger.info("permission granted for USB device: " + usbDevice);
                } else {
                    SylavexLogger.sylavexLogger.info("permission denied for USB device: " + usbDevice);
                }
                notify();
            }
        }
    }
}
