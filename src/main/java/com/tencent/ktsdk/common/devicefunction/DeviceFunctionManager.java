/*
 * Fetches device capability settings from a server on a background thread and stores them through
 * CommonShellAPI key-value setters. loadingCommonCfg builds the request from the QUA, GUID,
 * licence, app and login data plus a cookie. When the reply has ret 0, it passes the reply's data
 * object to applyCommonCfg. applyCommonCfg writes each flag and, when the server reports hevc as
 * -1, starts a hardware decoding probe through checkHevcSupport. It finishes with setMaxP2pMemory,
 * which picks a memory limit by the device's total memory.
 */
package com.tencent.ktsdk.common.devicefunction;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonCookie;
import com.tencent.ktsdk.common.common.CommonDeviceUtils;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.common.HWDecUtils;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import org.json.JSONObject;

public class DeviceFunctionManager {
    /**
     * Returns at once, because the request and all writes happen on the common executor. Any
     * exception is logged and swallowed, and a failure before the reply is parsed leaves stored
     * values untouched.
     */
    public static void loadingCommonCfg() {
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parameters start right after the base URL with "Q-UA=", so that URL has to
                    // end with '?' or '&'.
                    StringBuilder builder = new StringBuilder(CommonURLMng.getDeviceFunctionUrl());
                    builder.append("Q-UA=").append(CommonShellAPI.getPluginUpgradeQua());
                    builder.append("&guid=").append(CommonShellAPI.getGuid());
                    builder.append("&licence=").append(UniSDKShell.getLicense());
                    builder.append("&logintype=").append(1);
                    builder.append("&appid=").append(UniSDKShell.getAppid());
                    builder.append("&openid=").append(CommonShellAPI.getOpenId());
                    builder.append("&access_token=").append(CommonShellAPI.getAccessToken());
                    // The log line cuts the URL at "&access_token=" and masks the token.
                    TVCommonLog.i("DeviceFunctionManager", "### makeRequestUrl: "
                            + builder.substring(0, builder.indexOf("&access_token=")) + "&access_token=***");
                    String cookie = CommonCookie.getCommonCookie();
                    TVCommonLog.i("DeviceFunctionManager", "### cookie length: " + (cookie == null ? 0 : cookie.length()));
                    String jsonResult = CommonURLConnReq.connectUrl(builder.toString(), cookie);
                    TVCommonLog.i("DeviceFunctionManager", "### jsonResult:" + jsonResult);
                    // Expects {"result":{"ret":..,"msg":..},"data":{..}}; a missing result or ret,
                    // or a missing data object when ret is 0, throws into the catch below.
                    JSONObject jsonObject = new JSONObject(jsonResult);
                    JSONObject res = jsonObject.getJSONObject("result");
                    int ret = res.getInt("ret");
                    if (ret == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        applyCommonCfg(data);
                    } else {
                        String msg = res.getString("msg");
                        TVCommonLog.e("DeviceFunctionManager", "## loadingCommonCfg err ret:" + ret + " msg:" + msg);
                    }
                } catch (Exception e) {
                    TVCommonLog.e("DeviceFunctionManager", "## loadingCommonCfg err Exception:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Reads p2p_sdk_memory, a JSON object held as a string inside data, and stores one of its four
     * limits under the same key. The thresholds are 512000, 716800 and 1048576 in whatever unit
     * getTotalMemory returns. For example, a total of 600000 falls in the second band and picks
     * device_768M.
     */
    private static void setMaxP2pMemory(JSONObject data) {
        try {
            String p2p_sdk_memory = data.optString("p2p_sdk_memory");
            // -1 is stored when the server sends no p2p_sdk_memory; a band missing from the object
            // gives 0 through optInt.
            int maxP2pMem = -1;
            if (!TextUtils.isEmpty(p2p_sdk_memory)) {
                JSONObject memoryJson = new JSONObject(p2p_sdk_memory);
                int mem = CommonDeviceUtils.getTotalMemory();
                if (mem < 500 * 1024) {
                    maxP2pMem = memoryJson.optInt("device_512M");
                } else if (mem < 700 * 1024) {
                    maxP2pMem = memoryJson.optInt("device_768M");
                } else if (mem < 1024 * 1024) {
                    maxP2pMem = memoryJson.optInt("device_1G");
                } else {
                    maxP2pMem = memoryJson.optInt("device_above_1G");
                }
            }
            CommonShellAPI.setIntForKey("p2p_sdk_memory", maxP2pMem);
            TVCommonLog.i("DeviceFunctionManager", "### maxP2pMemory:" + maxP2pMem);
        } catch (Exception e) {
            // Malformed JSON lands here before the store, so the earlier value stays.
            TVCommonLog.e("DeviceFunctionManager", "### maxP2pMemory Exception:" + e.toString());
        }
    }

    /**
     * Acts only on API 23 and later, and only when is_use_hw_hevc is not turned off. An
     * is_support_4k_hw of -1 means not yet probed. The probe result is stored, so the probe runs
     * once: a stored 1 sets is_support_hevc as a positive probe does, and a stored 0 skips it.
     */
    private static void checkHevcSupport() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Defaults to true, so the probe runs unless is_use_hw_hevc was stored as false.
            boolean isUseHWHevc = CommonShellAPI.getBoolForKey("is_use_hw_hevc", true);
            if (!isUseHWHevc) {
                TVCommonLog.i("DeviceFunctionManager", "### isUseHWHevc: false");
            } else {
                int isSupportHevcHW = CommonShellAPI.getIntForKey("is_support_4k_hw", -1);
                TVCommonLog.i("DeviceFunctionManager", "### local isSupportHevcHW:" + isSupportHevcHW);
                if (1 == isSupportHevcHW) {
                    CommonShellAPI.setIntForKey("is_support_hevc", isSupportHevcHW);
                } else if (-1 == isSupportHevcHW) {
                    // The result arrives through a callback. A negative result stores only 0, so
                    // is_support_hevc keeps the -1 that applyCommonCfg wrote.
                    HWDecUtils.checkIsSupport4KHw(new HWDecUtils.HWSupport4KListener() {
                        @Override
                        public void onResult(boolean result) {
                            TVCommonLog.i("DeviceFunctionManager", "### check isSupportHevcHW:" + result);
                            if (result) {
                                CommonShellAPI.setIntForKey("is_support_4k_hw", 1);
                                CommonShellAPI.setIntForKey("is_support_hevc", 1);
                            } else {
                                CommonShellAPI.setIntForKey("is_support_4k_hw", 0);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * String settings are written only when present and non-empty, so a missing key keeps the old
     * value. Int settings use optInt, so a missing key stores 0 and replaces the old value.
     */
    private static void applyCommonCfg(JSONObject data) {
        if (data != null) {
            // so劫持path
            String hook_all_sopath = data.optString("hook_all_sopath");
            if (!TextUtils.isEmpty(hook_all_sopath)) {
                CommonShellAPI.setStringForKey("hook_all_sopath", hook_all_sopath);
            }
            // H5默认界面显示配置
            String layerType = data.optString("h5_layer_type");
            if (!TextUtils.isEmpty(layerType)) {
                CommonShellAPI.setStringForKey("h5_layer_type", layerType);
            }
            // 设备是否支持hevc
            int hevc = data.optInt("is_support_4k_corp");
            // Written before checkHevcSupport so that a stored or probed 1 overwrites this -1
            // rather than being overwritten by it.
            CommonShellAPI.setIntForKey("is_support_hevc", hevc);
            TVCommonLog.i("DeviceFunctionManager", "### support hevc:" + hevc);
            if (-1 == hevc) {
                // 检测是否支持硬解4K
                checkHevcSupport();
            }
            // 设备是否支持4K
            int uhd = data.optInt("is_support_real_4k_corp");
            CommonShellAPI.setIntForKey("is_support_uhd", uhd);
            TVCommonLog.i("DeviceFunctionManager", "### support 4k:" + uhd);
            // 设备是否支持直播hevc
            int live_hevc = data.optInt("is_support_hevc_live");
            CommonShellAPI.setIntForKey("is_support_hevc_live", live_hevc);
            TVCommonLog.i("DeviceFunctionManager", "### support live hevc:" + live_hevc);

            // 获取设备webkey标记
            int webkeyFlag = data.optInt("webkeyFlag");
            // webkeyFlag here and is_support_hdcp below are read as ints but stored as strings, so
            // 1 becomes "1".
            CommonShellAPI.setStringForKey("webkeyFlag", webkeyFlag + "");
            TVCommonLog.i("DeviceFunctionManager", "### webkeyFlag:" + webkeyFlag);

            // 获取设备extendParam动态参数设置
            String playExtendParam = data.optString("play_extend_param");
            if (!TextUtils.isEmpty(playExtendParam)) {
                CommonShellAPI.setStringForKey("play_extend_param", playExtendParam);
                TVCommonLog.i("DeviceFunctionManager", "### playExtendParam:" + playExtendParam);
            }
            // 获取设备动态控制参数设置
            String playControlParam = data.optString("play_control_param");
            if (!TextUtils.isEmpty(playControlParam)) {
                CommonShellAPI.setStringForKey("play_control_param", playControlParam);
                TVCommonLog.i("DeviceFunctionManager", "### playControlParam:" + playControlParam);
            }
            int hdcp = data.optInt("is_support_hdcp");
            CommonShellAPI.setStringForKey("is_support_hdcp", hdcp + "");
            TVCommonLog.i("DeviceFunctionManager", "### is_support_hdcp:" + hdcp);
            // P2P内存上限
            setMaxP2pMemory(data);
        }
    }
}
