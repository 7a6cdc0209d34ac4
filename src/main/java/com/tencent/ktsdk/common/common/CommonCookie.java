package com.tencent.ktsdk.common.common;

/**
 * The cookie that the host app hands in through CommonSdkData.setValue2Sdk; "" when it gave none.
 */
public class CommonCookie {

    public static String getCommonCookie() {
        return CommonSdkData.getValueFromSdk("cookie");
    }

}
