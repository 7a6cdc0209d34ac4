package com.tencent.ktsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A host app's part, run under Robolectric: it starts the SDK and prints what the SDK gives. Not a
 * test: it asserts nothing, and `mvn test` leaves it out. See the README for how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        // Sends Android log output, TVCommonLog's too, to standard out, so a failed request shows
        // beside the prints.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.versionName = "3.1.0.2001";
        info.versionCode = 31;

        CommonSdkData.setValue2Sdk("guid", "example-guid");
        CommonSdkData.setValue2Sdk("openid", "example-openid");
        CommonSdkData.setValue2Sdk("access_token", "example-token");
        CommonSdkData.setValue2Sdk("cookie", "session=example");
        CommonSdkData.setValue2Sdk(CommonSdkData.SECOND_MARKET, "example-market");
        // The port comes from the system property port, 8090 if unset, and must match a config
        // server that is already running.
        CommonSdkData.setValue2Sdk(CommonURLMng.DEVICE_FUNCTION_HOST, "127.0.0.1:" + System.getProperty("port", "8090"));
        UniSDKShell.init(context, "EXAMPLE", "TV", "10009", "example-licence", "example-app", "5");

        // These calls do not wait for the config load.
        System.out.println("genMTAQUA:    " + CommonSdkData.genMTAQUA(context, false, "", false));
        System.out.println("getPluginQUA: " + CommonSdkData.getPluginQUA(context));
        System.out.println("getSDKInfo:   " + CommonSdkData.getSDKInfo());
        System.out.println("screen:       " + CommonSdkData.getScreenResolution(context) + ", "
                + CommonSdkData.getScreenWidth() + " wide, " + CommonSdkData.getScreenHeight() + " high");

        // Waits for the load by queuing an empty task behind it on the single-thread executor,
        // with no time limit.
        ThreadPoolMng.getInstance().getCommonExecutorService().submit(() -> { }).get();
        for (String key : new String[] {"hook_all_sopath", "h5_layer_type", "webkeyFlag", "play_extend_param",
                "play_control_param", "is_support_hdcp"}) {
            // A key the load did not store prints null, the default given here.
            System.out.println("stored " + key + " = " + CommonShellAPI.getStringForKey(key, null));
        }
        for (String key : new String[] {"is_support_hevc", "is_support_uhd", "is_support_hevc_live", "p2p_sdk_memory"}) {
            // Ints that were not stored print -1.
            System.out.println("stored " + key + " = " + CommonShellAPI.getIntForKey(key, -1));
        }
    }
}
