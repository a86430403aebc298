/*
 * Answers device queries for a plain Android device with no printer: most methods return a fixed
 * zero, false, null or empty value, and the lifecycle hooks do nothing. Only the model, the device
 * id and the settings read real data. getDeviceId branches on the normalised model from getModel,
 * and the settings go through PreferenceUtil with the context given at construction. Asking for a
 * printer error throws instead of returning.
 */
package com.sylavex;

import android.content.Context;
import android.os.Build;

/**
 * Device implementation without a printer: gives the device id and the model, and reads and writes the settings.
 */
public final class DeviceInfo implements DeviceApi {

    /**
     * Kept for the preference calls and for the content resolver that reads the Android id.
     */
    private Context context;

    public DeviceInfo(Context context) {

        this.context = context;
    }

    @Override
    public final void startUp() {
    }

    @Override
    public final void shutDown() {
    }

    @Override
    public final String getDeviceId() {
        String deviceId = null;
        // The FX100 model uses the hardware serial. Every other device falls back to the secure
        // ANDROID_ID setting, which needs the context.
        if (getModel().contentEquals("FX100")) {
            deviceId = android.os.Build.SERIAL;
        } else {
            deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    @Override
    public final String getImei() {
        return null;
    }

    @Override
    public final String getMacAddress() {
        return null;
    }

    /**
     * The exception message matches the one that showPrintError in TicketPrinter drops without any
     * log or display.
     */
    @Override
    public final int getPrinterError() {
        // No printer on this device; the checked exception is thrown without a throws clause
        throw sneakyThrow(new Exception("Ignore No Printer"));
    }

    @Override
    public final boolean isPrinterAvailable() {
        return false;
    }

    @Override
    public final int getPrinterStatus() {
        return 0;
    }

    @Override
    public final String getSetting(String key, String defaultString) {
        return PreferenceUtil.readPref(context, key, defaultString);
    }

    @Override
    public final void setSetting(String key, String value) {
        PreferenceUtil.writePref(context, key, value);
    }

    @Override
    public final boolean isDebugMode() {
        return false;
    }

    @Override
    public final boolean isTestMode() {
        return false;
    }

    @Override
    public final boolean isContactlessEnabled() {
        return false;
    }

    @Override
    public final byte[] getKeyBytes() {
        // A new empty array on each call, so callers get zero key bytes rather than null.
        return new byte[0];
    }

    @Override
    public final String getModel() {
        final String MODEL_FX100 = "FX100";
        final String MODEL_DEFAULT = "Android";

        String model = Build.MODEL;
        // Any model name starting with FX100 is reported as FX100, and every other name, or a null
        // model, as Android, so callers only ever see these two values.
        if ( model != null && model.startsWith(MODEL_FX100)) {
            model = MODEL_FX100;
        } else {
            model = MODEL_DEFAULT;
        }
        return model;
    }

    @Override
    public final String getFirmwareVersion() {
        return null;
    }

    @Override
    public final int getBatteryLevel() {
        return 0;
    }

    @Override
    public final int getSignalStrength() {
        return 0;
    }

    @Override
    public final int getTemperature() {
        return 0;
    }

    @Override
    public final int getDisplayWidth() {
        return 0;
    }

    @Override
    public final int getDisplayHeight() {
        return 0;
    }

    @Override
    public final int getScreenDensity() {
        return 0;
    }

    @Override
    public final int getKeyboardType() {
        return 0;
    }

    @Override
    public final int getCardReaderCount() {
        return 0;
    }

    @Override
    public final boolean hasPinPad() {
        return false;
    }

    @Override
    public final int getPaperWidth() {
        return 0;
    }

    @Override
    public final int getPrintSpeed() {
        return 0;
    }

    @Override
    public final String getOsName() {
        return null;
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onStop() {
    }

    /**
     * The unchecked cast to T is erased at runtime, so the checked exception passes through
     * unchanged. The RuntimeException return type only lets callers write throw before the call;
     * the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
