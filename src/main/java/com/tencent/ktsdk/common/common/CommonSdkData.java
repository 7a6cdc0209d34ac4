/*
 * Collects app, device and SDK facts and turns them into QUA query strings, which are key=value
 * pairs joined by '&'. Package name, version name and version code are read once from the
 * PackageManager and kept in static fields. buildQua assembles the common fields. genMTAQUA and
 * getPluginQUA wrap it, cache the raw string in quaCache under their own keys and URL-encode it on
 * the way out. A shared sdkValues map, filled through setValue2Sdk and getSDKInfo, feeds
 * dealQuaMarketParam, which adds or rewrites the SMARKET pair in the self QUA.
 */
package com.tencent.ktsdk.common.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.plugupdate.PluginUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CommonSdkData {

    /**
     * Published as the string "pay_level" by getSDKInfo.
     */
    public final static int PAY_LEVEL = 2;
    /**
     * Used as the QUA parameter name and, lowercased to "smarket", as the sdkValues key that
     * dealQuaMarketParam reads.
     */
    public final static String SECOND_MARKET = "SMARKET";

    /**
     * An empty string or 0 here means not read yet; the getters below fill these fields on the
     * first successful lookup.
     */
    private static String packageName = "";
    private static String versionName = "";
    private static int versionCode = 0;
    /**
     * Created lazily by whichever of getSDKInfo, getValueFromSdk or setValue2Sdk runs first; keys
     * written through setValue2Sdk are lowercased.
     */
    private static HashMap<String, String> sdkValues;
    /**
     * Holds unencoded QUA strings under keys such as "self_abc_true" from genMTAQUA and
     * "plugin_abc" from getPluginQUA.
     */
    private static HashMap<String, String> quaCache = new HashMap<String, String>();

    public static String getPackageName() {
        // The name is fetched from UniSDKShell's context the first time and reused after that.
        if (TextUtils.isEmpty(packageName)) {
            packageName = UniSDKShell.getContext().getPackageName();
        }
        return packageName;
    }

    public static String getVersionName(Context context) {
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }

        // Fallback returned when the lookup throws; it is not cached, so the next call tries
        // again.
        String versionName = "0.0.0.0";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            // Only a successful lookup reaches this cache; a null or empty name counts as unset,
            // so later calls retry.
            CommonSdkData.versionName = versionName;
        } catch (Exception e) {
            TVCommonLog.e("CommonSdkData", "Exception: " + e);
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        // A code of 0 counts as unread, so an app whose code is 0, or a failed lookup, is queried
        // again on every call.
        if (CommonSdkData.versionCode > 0) {
            return CommonSdkData.versionCode;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            CommonSdkData.versionCode = packageInfo.versionCode;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            TVCommonLog.e("CommonSdkData", "Exception: " + e);
        }
        return versionCode;
    }

    public static String getScreenResolution(Context context) {
        if (context == null) {
            return "";
        }
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        // Formatted as width*height, for example 1920*1080.
        return metric.widthPixels + "*" + metric.heightPixels;
    }

    public static int getScreenWidth() {
        Context context = UniSDKShell.getContext();
        if (context == null) {
            // A fixed fallback size is returned while UniSDKShell has no context.
            return 1080;
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        Context context = UniSDKShell.getContext();
        if (context == null) {
            return 1920;
        }
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The version name is split on dots. "1.2.3.4.5" gives VN 1.2.3 and VN_BUILD 4, or VN_BUILD
     * 4.5 when getBuild is true. A name with three or fewer parts, such as "1.2.3", keeps VN
     * unchanged and gets VN_BUILD 0.
     */
    private static String buildQua(Context context, String pr, String versionCode,
                                   String versionName, boolean quaEncode, boolean getBuild) {
        String PT = UniSDKShell.getPT();
        String CHID = UniSDKShell.getChannel();

        String[] versionArray = versionName.split("\\.");
        String build = "0";
        if (versionArray.length > 3) {
            build = versionArray[3];
            versionName = versionArray[0] + "." + versionArray[1] + "." + versionArray[2];
            if (getBuild) {
                build = "";
                for (int i = 3; i < versionArray.length; i++) {
                    build += versionArray[i];
                    if (i < versionArray.length - 1) {
                        build += ".";
                    }
                }
            }
        }
        String RL = getScreenResolution(context);

        // PR, PT and CHID are appended as given, while RL, VN and SV go through URLEncoder below.
        StringBuilder qua = new StringBuilder();
        qua.append("QV=" + 1);
        qua.append("&PR=" + pr);
        qua.append("&PT=" + PT);
        qua.append("&CHID=" + CHID);
        // Snapshot of the first four pairs, returned as the result if UTF-8 encoding throws below.
        String resultQua = qua.toString();
        try {
            RL = URLEncoder.encode(RL, "UTF-8");
            qua.append("&RL=" + RL);
            versionName = URLEncoder.encode(versionName, "UTF-8");
            qua.append("&VN=" + versionName);
            qua.append("&VN_CODE=" + versionCode);
            String SV = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
            qua.append("&SV=" + SV);
            qua.append("&DV=" + CommonDeviceUtils.getDevice());
            qua.append("&VN_BUILD=" + build);
            qua.append("&MD=" + CommonDeviceUtils.getModel(context));
            qua.append("&BD=" + CommonDeviceUtils.getBoard(context));
            qua.append("&MF=" + CommonDeviceUtils.getManufacturer());
            qua.append("&TVKPlatform=" + CommonShellAPI.getPlatformId());
            // Both callers pass false and encode the finished string themselves after adding their
            // own pairs.
            if (quaEncode) {
                resultQua = URLEncoder.encode(qua.toString(), "UTF-8");
                TVCommonLog.i("CommonSdkData", "getTvAppQUA, encode qua: " + resultQua);
            } else {
                resultQua = qua.toString();
                TVCommonLog.i("CommonSdkData", "getTvAppQUA, qua: " + qua.toString());
            }
        } catch (UnsupportedEncodingException e) {
            TVCommonLog.e("CommonSdkData", "getTvAppQUA UnsupportedEncodingException, ex: " + e.toString());
            TVCommonLog.i("CommonSdkData", "qua: " + resultQua + ".");
        }
        return resultQua;
    }

    // Returns the qua with the second market param added or replaced, or null if nothing changed.
    private static String dealQuaMarketParam(String targetQua) {
        String resultQua = null;
        if (!TextUtils.isEmpty(targetQua)) {
            String smarket = getValueFromSdk(SECOND_MARKET);
            if (!TextUtils.isEmpty(smarket)) {
                // A qua that lacks SMARKET anywhere gets the pair appended at the end.
                if (!targetQua.contains(SECOND_MARKET)) {
                    resultQua = targetQua + "&" + SECOND_MARKET + "=" + smarket;
                } else {
                    try {
                        // If SMARKET appears but not as "&SMARKET=", the index is -1 and the
                        // result stays null.
                        int index = targetQua.indexOf("&" + SECOND_MARKET + "=");
                        if (index >= 0) {
                            int nextIndex = targetQua.indexOf("&", index + 1);
                            // The value starts after the '&', the name and the '='. For
                            // "...&SMARKET=a&X=1" it reads "a" and stops at the next '&', or runs
                            // to the end of the string.
                            String markTmp = targetQua.substring(index + SECOND_MARKET.length() + 2, nextIndex > -1 ? nextIndex : targetQua.length());
                            // An empty current value, or one equal to the new value, leaves the
                            // result null, so nothing is rewritten.
                            if (!TextUtils.isEmpty(markTmp) && !smarket.equals(markTmp)) {
                                String src = "&" + SECOND_MARKET + "=" + markTmp;
                                String dst = "&" + SECOND_MARKET + "=" + smarket;
                                resultQua = targetQua.replace(src, dst);
                                TVCommonLog.d("CommonSdkData", "### dealQuaMarketParam " + SECOND_MARKET + ": " + src + ", replace to: " + dst);
                            }
                        }
                    } catch (Exception ex) {
                        TVCommonLog.e("CommonSdkData", "### dealQuaMarketParam, ex: " + ex.toString());
                    }
                }
            }
        }
        return resultQua;
    }

    /**
     * Builds a QUA from the app's own version, with PluginInfo and any SMARKET pair appended. An
     * empty pr falls back to UniSDKShell.getPR(). The lowercased pr and getBuild form the cache
     * key, so "ABC" with getBuild true maps to "self_abc_true".
     */
    public static String genMTAQUA(Context context, boolean encode, String pr, boolean getBuild) {
        boolean log = false;
        String targetQua = "";
        if (TextUtils.isEmpty(pr)) {
            pr = UniSDKShell.getPR();
        }
        String key = "self_" + pr.toLowerCase() + "_" + getBuild;
        // A cache hit skips the build but still runs the SMARKET check, so a market value set
        // after the first call still reaches the result.
        if (quaCache != null && quaCache.containsKey(key)) {
            targetQua = quaCache.get(key);
        } else {
            log = true;
            int versionCode = getVersionCode(context);
            String versionName = getVersionName(context);
            targetQua = buildQua(context, pr, "" + versionCode, versionName, false, getBuild);
            targetQua += "&PluginInfo=" + PluginUtils.getShellVersName() + "_" + PluginUtils.getShellVersCode();
            quaCache.put(key, targetQua);
        }

        String markQua = dealQuaMarketParam(targetQua);
        if (!TextUtils.isEmpty(markQua)) {
            log = true;
            targetQua = markQua;
            // The rewritten string replaces the cached one, so the next call finds the pair
            // already matching and gets null back.
            quaCache.put(key, targetQua);
        }
        try {
            // The cache keeps the raw string and encoding happens on each call; if encoding
            // throws, the raw string is returned.
            if (encode) {
                targetQua = URLEncoder.encode(targetQua, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            TVCommonLog.e("CommonSdkData", "genMTAQUA UnsupportedEncodingException, ex: " + e.toString());
        }
        // Logs only on a fresh build or a SMARKET change, not on plain cache hits.
        if (log) {
            TVCommonLog.i("CommonSdkData", "genMTAQUA, key: " + key + ", Qua: " + targetQua);
        }
        return targetQua;
    }

    /**
     * Mirrors genMTAQUA with the roles swapped: VN and VN_CODE come from the shell plugin, and
     * AppInfo carries the app's version name and code. The result is URL-encoded unless encoding
     * throws, and it gets no SMARKET handling.
     */
    public static String getPluginQUA(Context context) {
        boolean log = false;
        String pr = UniSDKShell.getPR();
        String quaTmp;
        // Unlike genMTAQUA, the key has no getBuild part and there is no fallback for an empty PR.
        String key = "plugin_" + pr.toLowerCase();
        if (quaCache != null && quaCache.containsKey(key)) {
            quaTmp = quaCache.get(key);
        } else {
            log = true;
            int versionCode = PluginUtils.getShellVersCode();
            String versionName = PluginUtils.getShellVersName();
            quaTmp = buildQua(context, pr, "" + versionCode, versionName, false, false);
            quaTmp += "&AppInfo=" + getVersionName(context) + "_" + getVersionCode(context);
            quaCache.put(key, quaTmp);
        }

        String qua = quaTmp;
        try {
            qua = URLEncoder.encode(quaTmp, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            TVCommonLog.e("CommonSdkData", "getPluginQUA UnsupportedEncodingException, ex: " + e.toString());
        }
        if (log) {
            TVCommonLog.i("CommonSdkData", "getPluginQUA, qua: " + qua);
        }
        return qua;
    }

    /**
     * Rewrites pay_level and platform on every call and returns the shared map itself, so values
     * set through setValue2Sdk are included. If a class fails to load during the platform lookup,
     * the error is logged and pay_level is still present.
     */
    public static Map<String, String> getSDKInfo() {
        if (sdkValues == null) {
            sdkValues = new HashMap<String, String>();
        }
        try {
            sdkValues.put("pay_level", "" + PAY_LEVEL);
            sdkValues.put("platform", CommonShellAPI.getPlatformId());
        } catch (NoClassDefFoundError ex) {
            Log.e("CommonSdkData", "getSDKInfo, ex: " + ex.toString());
        }
        return sdkValues;
    }

    public static String getValueFromSdk(String key) {
        if (sdkValues == null) {
            sdkValues = new HashMap<String, String>();
        }
        String value = "";
        // An empty key and a missing key both give an empty string.
        if (TextUtils.isEmpty(key)) {
            TVCommonLog.e("CommonSdkData", "getValueFromSdk, key is empty.");
        } else {
            // Lowercasing matches the form setValue2Sdk stores, so lookups ignore case.
            key = key.toLowerCase();
            if (sdkValues.containsKey(key)) {
                value = sdkValues.get(key);
            }
        }
        return value;
    }

    public static void setValue2Sdk(String key, String value) {
        if (sdkValues == null) {
            sdkValues = new HashMap<String, String>();
        }
        if (TextUtils.isEmpty(key)) {
            TVCommonLog.e("CommonSdkData", "setValue2Sdk, key is empty.");
        } else {
            // Because keys are lowercased, getValueFromSdk("SMARKET") finds a value stored as
            // either "SMARKET" or "smarket".
            key = key.toLowerCase();
            if (!TextUtils.isEmpty(key)) {
                sdkValues.put(key, value);
            }
        }
    }

}
