package com.garrenia.nativetoolkit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, outside the plain test run: MainActivity runs, Unity's script
 * asks for the location, and the device's fix at -Dlatitude and -Dlongitude arrives. The log,
 * with each message that Unity receives, goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user has allowed the app to use the location.
        shadowOf(activity.getApplication()).grantPermissions(LocationUtils.MULTI_PERMISSIONS);

        // Unity's script.
        LocationUtils.getInstance(activity).getLocation();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("latitude")));
        fix.setLongitude(Double.parseDouble(System.getProperty("longitude")));
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
