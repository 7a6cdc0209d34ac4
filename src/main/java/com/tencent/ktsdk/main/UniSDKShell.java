package com.tencent.ktsdk.main;

import android.content.Context;

import com.tencent.ktsdk.common.devicefunction.DeviceFunctionManager;

/**
 * The SDK's start: the host app calls init once with its Context and its values, which are kept
 * for the getters, and the device function config starts loading.
 */
public class UniSDKShell {

    private static Context context;
    private static String pr;
    private static String pt;
    private static String channel;
    private static String license;
    private static String appid;
    private static String platformId;

    public static void init(Context context, String pr, String pt, String channel, String license,
                            String appid, String platformId) {
        UniSDKShell.context = context.getApplicationContext();
        UniSDKShell.pr = pr;
        UniSDKShell.pt = pt;
        UniSDKShell.channel = channel;
        UniSDKShell.license = license;
        UniSDKShell.appid = appid;
        UniSDKShell.platformId = platformId;
        DeviceFunctionManager.loadingCommonCfg();
    }

    public static Context getContext() {
        return context;
    }

    public static String getPR() {
        return pr;
    }

    public static String getPT() {
        return pt;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getLicense() {
        return license;
    }

    public static String getAppid() {
        return appid;
    }

    public static String getPlatformId() {
        return platformId;
    }

}
