package com.garrenia.nativetoolkit;

import android.location.Location;
import android.location.LocationListener;

/**
 * Subscribed by LocationUtils.getLocation: the first fix goes to Unity, then updates stop and the
 * timeout is cancelled, so the next getLocation starts afresh.
 */
public class MyLocationListener implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
        LocationUtils.CallBackLocation(location);
        LocationUtils.remove();
        LocationUtils.removeTimer();
    }
}
