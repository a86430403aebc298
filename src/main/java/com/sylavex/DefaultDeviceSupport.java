/*
 * Implements DeviceApi with fixed answers for a generic Android device: lifecycle callbacks do
 * nothing, and most queries return 0, false, null or an empty array. Only the model, device id and
 * settings calls read the platform. The model comes from Build.MODEL, the device id's source
 * depends on that model, and settings go through the static preference helpers. The no-argument
 * constructor leaves the Context null, so settings calls and getDeviceId on a non-FX100 model need
 * the Context constructor.
 */
package com.sylavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

public class DefaultDeviceSupport implements DeviceApi {
    private Context client;

    public DefaultDeviceSupport() {
    }

    public DefaultDeviceSupport(Context client) {
        this.client = client;
    }

    /**
     * Settings live in the app-private "Sylavex" preferences file. commit() writes synchronously
     * on the calling thread.
     */
    public static void writePref(Context client, final String pref, final String value) {
        SharedPreferences.Editor prefs = client.getSharedPreferences("Sylavex", Context.MODE_PRIVATE).edit();
        prefs.putString(pref, value);
        prefs.commit();
    }

    public static String readPref(Context client, final String pref, final String fallback) {
        SharedPreferences prefs = client.getSharedPreferences("Sylavex", Context.MODE_PRIVATE);
        // Returns fallback when the key is absent; both helpers name the same file, so values
        // stored by writePref come back here.
        return prefs.getString(pref, fallback);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public byte[] getRawData() {
        return new byte[0];
    }

    @Override
    public String getDeviceId() {
        // getModelName returns exactly "FX100" for every model starting with that text, so all
        // such models use Build.SERIAL; any other model reads ANDROID_ID through the Context's
        // content resolver.
        return getModelName().contentEquals("FX100")
                ? Build.SERIAL
                : Settings.Secure.getString(client.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getImei() {
        return null;
    }

    @Override
    public String getMacAddress() {
        return null;
    }

    @Override
    public String getVendorName() {
        return null;
    }

    @Override
    public String getModelName() {
        // Build.MODEL is null-checked before startsWith; any value not starting with FX100, null
        // included, yields "Android".
        String name = Build.MODEL;

        if (name != null) {
            if (name.startsWith("FX100"))
                return "FX100";
        }

        return "Android";
    }

    @Override
    public int getBatteryLevel() {
        return 0;
    }

    @Override
    public boolean isCharging() {
        return false;
    }

    @Override
    public int getScreenWidth() {
        return 0;
    }

    @Override
    public int getScreenHeight() {
        return 0;
    }

    @Override
    public int getCpuCount() {
        return 0;
    }

    @Override
    public int getRamSize() {
        return 0;
    }

    @Override
    public int getStorageSize() {
        return 0;
    }

    @Override
    public int getOsVersion() {
        return 0;
    }

    @Override
    public boolean isRooted() {
        return false;
    }

    @Override
    public int getSdkLevel() {
        return 0;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public boolean isFeatureEnabled() {
        return false;
    }

    @Override
    public String getSetting(String key, String fallback) {
        return readPref(client, key, fallback);
    }

    @Override
    public void putSetting(String key, String value) {
        writePref(client, key, value);
    }

    @Override
    public boolean hasPrinter() {
        return false;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public String getLocale() {
        return null;
    }

    /**
     * Callers that want to react must catch Exception or Throwable, since the compiler requires no
     * handler here; the throw keyword in front of the call is there only because the method must
     * otherwise end with an int return.
     */
    @Override
    public int checkPrinter() {
        // this device has no printer: signal it with an undeclared checked exception
        throw sneakyThrow(new Exception("Ignore No Printer"));
    }

    /**
     * Under erasure the cast to T does nothing at run time, so the original Throwable propagates
     * as is; the RuntimeException return type lets callers write throw before the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
