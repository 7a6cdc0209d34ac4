/*
 * Runs the SDK under Robolectric against a local HTTP server that plays the device function config
 * server, and checks what a host app gets: the QUA strings and values of CommonSdkData, and what
 * the config load writes to CommonShellAPI's preferences. setUp starts the server on a free port,
 * sets the app's package version and the host's values, points DEVICE_FUNCTION_HOST at the server,
 * then calls load. A test that needs another config, memory size or decoder sets it first and
 * calls load again.
 */
package com.tencent.ktsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.sun.net.httpserver.HttpServer;
import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Each job called as a host app calls it: the host's part is in setUp. */
@RunWith(RobolectricTestRunner.class)
public class HostAppJobsTest {

    /**
     * A successful answer; %d sets is_support_4k_corp, and p2p_sdk_memory is itself a JSON string
     * of memory tiers, escaped once for the Java literal and again inside the outer JSON.
     */
    private static final String CONFIG = "{\"result\":{\"ret\":0,\"msg\":\"ok\"},\"data\":{"
            + "\"hook_all_sopath\":\"/so\",\"h5_layer_type\":\"full\",\"is_support_4k_corp\":%d,"
            + "\"is_support_real_4k_corp\":1,\"is_support_hevc_live\":1,\"webkeyFlag\":3,"
            + "\"play_extend_param\":\"ext\",\"play_control_param\":\"ctl\",\"is_support_hdcp\":1,"
            + "\"p2p_sdk_memory\":\"{\\\"device_512M\\\":10,\\\"device_768M\\\":20,\\\"device_1G\\\":30,\\\"device_above_1G\\\":40}\"}}";

    private Context context;
    private HttpServer server;
    /**
     * What the server answers next; volatile because the handler thread reads it while the test
     * thread sets it. The first answer has a non-zero ret.
     */
    private volatile String body = "{\"result\":{\"ret\":1,\"msg\":\"none\"}}";
    /**
     * Set by the handler from the last request, so a test can check what the SDK sent.
     */
    private volatile String query;
    private volatile String cookie;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the host value set below hands the chosen one
        // to the SDK.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/device_function", exchange -> {
            // The raw query keeps its percent-encoding, so it can be compared with getPluginQUA's
            // encoded output as sent.
            query = exchange.getRequestURI().getRawQuery();
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            // The length passed to sendResponseHeaders must be the byte count, not the char count.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        // Robolectric's mutable package info sets the version that getVersionName and
        // getVersionCode read back.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // Five dot parts: the QUA tests expect VN=5.2.0 and VN_BUILD=1001, or 1001.7 when the last
        // flag is true.
        info.versionName = "5.2.0.1001.7";
        info.versionCode = 52;
        // The config request carries guid, openid and access_token, and the cookie goes in its
        // Cookie header.
        CommonSdkData.setValue2Sdk("guid", "g1");
        CommonSdkData.setValue2Sdk("openid", "o1");
        CommonSdkData.setValue2Sdk("access_token", "t1");
        CommonSdkData.setValue2Sdk("cookie", "k=v");
        CommonSdkData.setValue2Sdk(CommonURLMng.DEVICE_FUNCTION_HOST, "127.0.0.1:" + server.getAddress().getPort());
        // An empty second market, so the QUA has no SMARKET field until a test sets one.
        CommonSdkData.setValue2Sdk(CommonSdkData.SECOND_MARKET, "");
        load(body);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the SDK as the host app does and waits for the config load that it starts. */
    private void load(String config) throws Exception {
        body = config;
        UniSDKShell.init(context, "MyPr", "TV", "10009", "lic", "app", "5");
        // The executor runs one task at a time, so an empty task queued after the load can finish
        // only after it; the 10 s limit turns a hang into a failure.
        ThreadPoolMng.getInstance().getCommonExecutorService().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private void setTotalMemoryKb(long kb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // totalMem is in bytes; getTotalMemory divides by 1024, so the SDK reads back the kB given
        // here.
        info.totalMem = kb * 1024;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void appIdentityAndScreen() {
        assertEquals(context.getPackageName(), CommonSdkData.getPackageName());
        assertEquals("5.2.0.1001.7", CommonSdkData.getVersionName(context));
        assertEquals(52, CommonSdkData.getVersionCode(context));
        // Robolectric's default screen gives 320*470, width first; a null Context gives "".
        assertEquals("320*470", CommonSdkData.getScreenResolution(context));
        assertEquals("", CommonSdkData.getScreenResolution(null));
        assertEquals(320, CommonSdkData.getScreenWidth());
        assertEquals(470, CommonSdkData.getScreenHeight());
    }

    @Test
    public void mtaQuaSplitsVersionAndCarriesDeviceAndPlugin() throws Exception {
        String qua = CommonSdkData.genMTAQUA(context, false, "QuaPr", false);
        // VN and VN_BUILD split the version name 5.2.0.1001.7 into its first three parts and its
        // fourth; DV, MD, BD and MF are Build fields, and PluginInfo is the plugin name and code,
        // 1.0.0.3000_3000.
        assertEquals("QV=1&PR=QuaPr&PT=TV&CHID=10009&RL=320*470&VN=5.2.0&VN_CODE=52&SV=15&DV=robolectric"
                + "&VN_BUILD=1001&MD=robolectric&BD=robolectric&MF=robolectric&TVKPlatform=5"
                + "&PluginInfo=1.0.0.3000_3000", qua);
        // With the last flag true, VN_BUILD keeps all parts after the third: 1001.7.
        assertTrue(CommonSdkData.genMTAQUA(context, false, "QuaPr", true).contains("&VN_BUILD=1001.7&"));
        // With the second flag true the whole string comes URL-encoded, and an empty pr falls back
        // to init's PR, MyPr.
        String encoded = CommonSdkData.genMTAQUA(context, true, "", false);
        assertTrue(encoded.startsWith("QV%3D1%26PR%3DMyPr%26"));
        assertEquals(qua.replace("QuaPr", "MyPr"), URLDecoder.decode(encoded, "UTF-8"));
    }

    @Test
    public void mtaQuaIsCachedPerPr() {
        String qua = CommonSdkData.genMTAQUA(context, false, "CachePr", false);
        // After the screen changes, the same pr in another case still gives the cached RL, while a
        // new pr is built with the new 480*800 screen.
        RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        assertEquals(qua, CommonSdkData.genMTAQUA(context, false, "cachepr", false));
        assertTrue(CommonSdkData.genMTAQUA(context, false, "OtherPr", false).contains("&RL=480*800&"));
    }

    @Test
    public void mtaQuaAddsThenReplacesSecondMarket() {
        String qua = CommonSdkData.genMTAQUA(context, false, "MarketPr", false);
        // The key matches without case, and the market is read anew although the QUA is cached: m2
        // replaces m1 instead of being added twice.
        CommonSdkData.setValue2Sdk("SMARKET", "m1");
        assertEquals(qua + "&SMARKET=m1", CommonSdkData.genMTAQUA(context, false, "MarketPr", false));
        CommonSdkData.setValue2Sdk("smarket", "m2");
        assertEquals(qua + "&SMARKET=m2", CommonSdkData.genMTAQUA(context, false, "MarketPr", false));
    }

    @Test
    public void pluginQuaCarriesSdkPluginVersionAndAppInfo() throws Exception {
        String qua = URLDecoder.decode(CommonSdkData.getPluginQUA(context), "UTF-8");
        // The plugin QUA swaps roles: VN is 1.0.0, VN_CODE and VN_BUILD are the plugin code 3000,
        // and the app's version moves to AppInfo as name_code.
        assertEquals("QV=1&PR=MyPr&PT=TV&CHID=10009&RL=320*470&VN=1.0.0&VN_CODE=3000&SV=15&DV=robolectric"
                + "&VN_BUILD=3000&MD=robolectric&BD=robolectric&MF=robolectric&TVKPlatform=5"
                + "&AppInfo=5.2.0.1001.7_52", qua);
    }

    @Test
    public void sdkValuesIgnoreKeyCaseAndShareTheMap() {
        // Keys are matched lower-cased; a missing or empty key gives "".
        CommonSdkData.setValue2Sdk("Some_Key", "v");
        assertEquals("v", CommonSdkData.getValueFromSdk("SOME_KEY"));
        assertEquals("", CommonSdkData.getValueFromSdk("missing"));
        assertEquals("", CommonSdkData.getValueFromSdk(""));
        // A put of platform does not last: the next call gives init's 5 again. The map also holds
        // host values under lower-cased keys, and pay_level 2.
        CommonSdkData.getSDKInfo().put("platform", "9");
        assertEquals("2", CommonSdkData.getSDKInfo().get("pay_level"));
        assertEquals("5", CommonSdkData.getSDKInfo().get("platform"));
        assertEquals("v", CommonSdkData.getSDKInfo().get("some_key"));
    }

    @Test
    public void deviceFunctionConfigIsRequestedAndStored() throws Exception {
        // 600000 kB lies between 512000 and 716800, the 768M tier, so p2p_sdk_memory stores 20.
        setTotalMemoryKb(600000);
        load(String.format(CONFIG, 1));
        // The query sends the encoded plugin QUA, then guid, init's license as licence, logintype
        // 1, appid, openid and access_token, in this order.
        assertEquals("Q-UA=" + CommonSdkData.getPluginQUA(context)
                + "&guid=g1&licence=lic&logintype=1&appid=app&openid=o1&access_token=t1", query);
        assertEquals("k=v", cookie);
        assertEquals("/so", CommonShellAPI.getStringForKey("hook_all_sopath", null));
        assertEquals("full", CommonShellAPI.getStringForKey("h5_layer_type", null));
        // Keys are renamed on storing: is_support_4k_corp becomes is_support_hevc and
        // is_support_real_4k_corp becomes is_support_uhd.
        assertEquals(1, CommonShellAPI.getIntForKey("is_support_hevc", -9));
        assertEquals(1, CommonShellAPI.getIntForKey("is_support_uhd", -9));
        assertEquals(1, CommonShellAPI.getIntForKey("is_support_hevc_live", -9));
        // webkeyFlag and is_support_hdcp come as JSON numbers but are stored as strings.
        assertEquals("3", CommonShellAPI.getStringForKey("webkeyFlag", null));
        assertEquals("ext", CommonShellAPI.getStringForKey("play_extend_param", null));
        assertEquals("ctl", CommonShellAPI.getStringForKey("play_control_param", null));
        assertEquals("1", CommonShellAPI.getStringForKey("is_support_hdcp", null));
        assertEquals(20, CommonShellAPI.getIntForKey("p2p_sdk_memory", -9));
    }

    @Test
    public void nonZeroRetStoresNothing() throws Exception {
        // A ret other than 0 stores nothing, even with data present.
        load("{\"result\":{\"ret\":2,\"msg\":\"bad guid\"},\"data\":{\"is_support_real_4k_corp\":1}}");
        assertEquals(-9, CommonShellAPI.getIntForKey("is_support_uhd", -9));
    }

    @Test
    public void fieldsLeftOutKeepStoredStringsAndStoreDefaults() throws Exception {
        CommonShellAPI.setStringForKey("h5_layer_type", "old");
        // Missing string fields keep the stored value, while missing numbers store defaults: 0 for
        // is_support_uhd, "0" for webkeyFlag, -1 for p2p_sdk_memory.
        load("{\"result\":{\"ret\":0},\"data\":{}}");
        assertEquals("old", CommonShellAPI.getStringForKey("h5_layer_type", null));
        assertEquals(0, CommonShellAPI.getIntForKey("is_support_uhd", -9));
        assertEquals("0", CommonShellAPI.getStringForKey("webkeyFlag", null));
        assertEquals(-1, CommonShellAPI.getIntForKey("p2p_sdk_memory", -9));
    }

    @Test
    public void p2pMemoryTierFollowsTotalMemory() throws Exception {
        // Each value sits at or just below a tier edge: 511999 gives 10, 512000 gives 20, 716800
        // gives 30 and 1048576 gives 40.
        long[] kb = {511999, 512000, 716800, 1048576};
        for (int i = 0; i < kb.length; i++) {
            setTotalMemoryKb(kb[i]);
            load(String.format(CONFIG, 1));
            assertEquals(10 * (i + 1), CommonShellAPI.getIntForKey("p2p_sdk_memory", -9));
        }
    }

    /**
     * Registers one HEVC decoder sized for 3840x2160 with Robolectric's codec list, marked
     * hardware or not, for HWDecUtils to find.
     */
    private static void addHevcDecoder(boolean hardware) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        level.level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hevc.decoder")
                .setIsHardwareAccelerated(hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 3840, 2160))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
    }

    @Test
    public void unknownHevcWithoutHardwareDecoderProbesFalse() throws Exception {
        addHevcDecoder(false);
        // is_support_4k_corp -1 leaves HEVC unknown; with only a software decoder is_support_4k_hw
        // stores 0 and is_support_hevc stays -1.
        load(String.format(CONFIG, -1));
        assertEquals(0, CommonShellAPI.getIntForKey("is_support_4k_hw", -9));
        assertEquals(-1, CommonShellAPI.getIntForKey("is_support_hevc", -9));
    }

    @Test
    public void unknownHevcWithHardwareDecoderProbesTrueAndKeepsIt() throws Exception {
        addHevcDecoder(true);
        // With a hardware decoder the probe stores 1 in is_support_4k_hw and also sets
        // is_support_hevc to 1.
        load(String.format(CONFIG, -1));
        assertEquals(1, CommonShellAPI.getIntForKey("is_support_4k_hw", -9));
        assertEquals(1, CommonShellAPI.getIntForKey("is_support_hevc", -9));
        // A second load with -1 again leaves is_support_hevc at 1.
        load(String.format(CONFIG, -1));
        assertEquals(1, CommonShellAPI.getIntForKey("is_support_hevc", -9));
    }
}
