package com.miterio.idexpert_h.model.util.DeviceInfo;

import android.os.Build;

public class DeviceInfo {

    /**
     * Every ABI the device supports, preferred first, comma-separated.
     */
    public static String getCpuAbi() {
        return String.join(",", Build.SUPPORTED_ABIS);
    }
}
