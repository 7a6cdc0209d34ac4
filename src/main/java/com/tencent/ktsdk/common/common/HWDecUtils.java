/*
 * Probes the platform's codec list for a hardware HEVC decoder that accepts 3840x2160 and reports
 * the answer to a listener on the caller's thread, before the method returns.
 */
package com.tencent.ktsdk.common.common;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

public class HWDecUtils {

    public interface HWSupport4KListener {
        void onResult(boolean result);
    }

    /**
     * Answers whether a hardware HEVC decoder supports 3840x2160.
     */
    public static void checkIsSupport4KHw(HWSupport4KListener listener) {
        boolean support = false;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // From API 29 the codec itself says whether it is hardware accelerated; below that,
            // any name not starting with "OMX.google." counts as hardware.
            boolean hardware = Build.VERSION.SDK_INT >= 29 ? info.isHardwareAccelerated() : !info.getName().startsWith("OMX.google.");
            if (info.isEncoder() || !hardware) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // The loop does not stop at a match; one matching type on any decoder is enough
                // for true.
                if ("video/hevc".equalsIgnoreCase(type)
                        && info.getCapabilitiesForType(type).getVideoCapabilities().isSizeSupported(3840, 2160)) {
                    support = true;
                }
            }
        }
        listener.onResult(support);
    }

}
