package com.tencent.ktsdk.main.plugupdate;

import com.tencent.ktsdk.common.common.SDKVersionMng;

/**
 * The SDK's own version: its code is the plugin code, and its name ends in that code as the build
 * part.
 */
public class PluginUtils {

    public static String getShellVersName() {
        return "1.0.0." + getShellVersCode();
    }

    public static int getShellVersCode() {
        return SDKVersionMng.getUniSdkPluginVersion();
    }

}
