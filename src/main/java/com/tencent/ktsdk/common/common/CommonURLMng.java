package com.tencent.ktsdk.common.common;

/**
 * Server URLs. The config server's host and port ("host:port") are handed in by the host app
 * through CommonSdkData.setValue2Sdk under DEVICE_FUNCTION_HOST.
 */
public class CommonURLMng {

    public final static String DEVICE_FUNCTION_HOST = "device_function_host";

    public static String getDeviceFunctionUrl() {
        return "http://" + CommonSdkData.getValueFromSdk(DEVICE_FUNCTION_HOST) + "/device_function?";
    }

}
