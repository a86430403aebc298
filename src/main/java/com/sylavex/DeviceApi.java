package com.sylavex;

/**
 * Device services a flow may ask of the terminal it runs on. DefaultDeviceSupport is the plain
 * Android implementation.
 */
public interface DeviceApi {
    void onStart();
    void onStop();
    void onResume();
    void onPause();
    byte[] getRawData();
    String getDeviceId();
    String getImei();
    String getMacAddress();
    String getVendorName();
    String getModelName();
    int getBatteryLevel();
    boolean isCharging();
    int getScreenWidth();
    int getScreenHeight();
    int getCpuCount();
    int getRamSize();
    int getStorageSize();
    int getOsVersion();
    boolean isRooted();
    int getSdkLevel();
    boolean isConnected();
    int getPort();
    int getTimeout();
    boolean isFeatureEnabled();
    String getSetting(String key, String fallback);
    void putSetting(String key, String value);
    boolean hasPrinter();
    int getStatus();
    String getLocale();
    int checkPrinter();
}
