package com.garrenia.nativetoolkit;

import android.content.Context;
import android.location.LocationManager;

public class NativeToolKitCtr {
    /** True when the GPS or the network provider is enabled. */
    public static boolean isGpsEnable() {
        LocationManager manager = (LocationManager) MainActivity.getUnityActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
