/*
 * Exposes the fixed unisdk plugin name and its version code, 3000.
 */
package com.tencent.ktsdk.common.common;

public class SDKVersionMng {

    public final static int UniSdk_Plugin_Code = 3000;
    public final static String UniSdk_Plugin_Name = "unisdk";

    public static int getUniSdkPluginVersion() {
        return UniSdk_Plugin_Code;
    }

}
