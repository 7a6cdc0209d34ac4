/*
 * Gives the SDK's other code one place to reach three kinds of value: ints, booleans and strings
 * kept in the private SharedPreferences file "ktsdk_common"; the platform id and plugin QUA built
 * from what UniSDKShell.init stored; and account values read back from CommonSdkData by fixed
 * lowercase keys. The preference and QUA calls use init's Context, so init must come first.
 */
package com.tencent.ktsdk.common.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.ktsdk.main.UniSDKShell;

/**
 * The SDK's shared values: a persistent store kept in SharedPreferences, the start values, and the
 * account values that the host app hands in through CommonSdkData.setValue2Sdk.
 */
public class CommonShellAPI {

    /**
     * Looked up on each call and nothing is cached here, so all getters and setters share one file
     * by its name.
     */
    private static SharedPreferences getPrefs() {
        return UniSDKShell.getContext().getSharedPreferences("ktsdk_common", Context.MODE_PRIVATE);
    }

    public static void setIntForKey(String key, int value) {
        // apply() updates the in-memory values at once, so a get right after sees the new value,
        // while the disk write happens in the background.
        getPrefs().edit().putInt(key, value).apply();
    }

    public static int getIntForKey(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static boolean getBoolForKey(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static void setStringForKey(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static String getStringForKey(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static String getPlatformId() {
        return UniSDKShell.getPlatformId();
    }

    public static String getPluginUpgradeQua() {
        return CommonSdkData.getPluginQUA(UniSDKShell.getContext());
    }

    /**
     * A key the host never set gives "" rather than null, as the tests expect of getValueFromSdk.
     */
    public static String getGuid() {
        return CommonSdkData.getValueFromSdk("guid");
    }

    public static String getOpenId() {
        return CommonSdkData.getValueFromSdk("openid");
    }

    public static String getAccessToken() {
        return CommonSdkData.getValueFromSdk("access_token");
    }

}
