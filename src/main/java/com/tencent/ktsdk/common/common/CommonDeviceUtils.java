/*
 * Reads the device's identity fields straight from android.os.Build, and its total memory from the
 * ActivityManager of the Context that UniSDKShell.init stored, so getTotalMemory needs init to
 * have run first.
 */
package com.tencent.ktsdk.common.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.tencent.ktsdk.main.UniSDKShell;

/**
 * Device fields for the QUA, and the device's total memory.
 */
public class CommonDeviceUtils {

    public static String getDevice() {
        return Build.DEVICE;
    }

    /**
     * The Context argument is not used here or in getBoard; the value comes from Build alone.
     */
    public static String getModel(Context context) {
        return Build.MODEL;
    }

    public static String getBoard(Context context) {
        return Build.BOARD;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Total memory in kB.
     */
    public static int getTotalMemory() {
        ActivityManager am = (ActivityManager) UniSDKShell.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem is in bytes, so dividing by 1024 gives kB: 614400000 bytes become 600000.
        return (int) (info.totalMem / 1024);
    }

}
