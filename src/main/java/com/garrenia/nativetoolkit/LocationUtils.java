/*
 * Fetches the device location for a Unity game and reports it as a JSON message with Method
 * "OnGetLocation" through Common.SendToUnity. getLocation checks that GPS is on and that location
 * permission is granted, then tries cached fixes from the network, GPS and passive providers in
 * that order; if there is none, it registers one update listener and arms a one-minute Timer.
 * locationManager, locationListener and timer are shared static state: a non-null locationListener
 * marks a request in flight, and the timeout task clears it through removeTimer and remove. A fix
 * goes out through CallBackLocation, and failures go out through CallBackError with a reason code.
 */
package com.garrenia.nativetoolkit;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.dradelin.Common.Common;
import com.dradelin.util.Debug;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LocationUtils {
    public final static String TAG = "LocationUtils";
    /**
     * Set on each getLocation call that passes the permission check, and read later by remove to
     * unregister the listener.
     */
    static LocationManager locationManager;
    private static LocationUtils mInstance;
    public static final String[] MULTI_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Holds whether the rationale was due at the last denied permission check in getLocation; it
     * is left unchanged while permission is granted.
     */
    public static boolean shouldShowBefReq = false;
    private static Context mContext;
    /**
     * Update throttling for requestLocationUpdates: at least 60,000 ms and 10 meters between
     * callbacks.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    /**
     * Non-null only while an update request is pending; getLocation refuses to start a second
     * request while it is set.
     */
    static LocationListener locationListener = null;
    static Timer timer = null;

    /**
     * Keeps the context only from the first getInstance call, because later calls return the
     * existing instance and ignore their argument.
     */
    private LocationUtils(Context context) {
        mContext = context;
    }

    /**
     * Double-checked lazy singleton, so concurrent first calls create one instance.
     */
    public static LocationUtils getInstance(Context context) {
        if (mInstance == null) {
            synchronized (LocationUtils.class) {
                if (mInstance == null) {
                    mInstance = new LocationUtils(context);
                }
            }
        }
        return mInstance;
    }

    public void getLocation() {
        if (!NativeToolKitCtr.isGpsEnable()) {
            CallBackError("405");
            return;
        }

        // Only the coarse permission, MULTI_PERMISSIONS[0], is checked here, and only on API 23 or
        // later, where runtime permissions exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && MainActivity.getUnityActivity().getApplicationContext().checkSelfPermission(MULTI_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences pref = MainActivity.getUnityActivity().getSharedPreferences("PermissionNotAskRecord", Context.MODE_PRIVATE);

            shouldShowBefReq = MainActivity.getUnityActivity().shouldShowRequestPermissionRationale(MULTI_PERMISSIONS[0]);
            boolean refusalRecorded = pref.getBoolean("Location", false);
            boolean showRationale = MainActivity.getUnityActivity().shouldShowRequestPermissionRationale(MULTI_PERMISSIONS[0]);

            // The system dialog is shown only when no "Location" refusal is recorded and no
            // rationale is due. Otherwise Unity gets reason "-1". Results come back to MainActivity
            // under LOCATION_REQUEST_CODE.
            if (!refusalRecorded && !showRationale) {
                MainActivity.getUnityActivity().requestPermissions(MULTI_PERMISSIONS, MainActivity.LOCATION_REQUEST_CODE);
            } else {
                CallBackError("-1");
            }
            return;
        }
        Location location = null;
        locationManager = (LocationManager) mContext.
                getSystemService(Context.LOCATION_SERVICE);

        // getting network status
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            location = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // if GPS enabled, get latitude/longitude using GPS Services
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && location == null) {
            location = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) && location == null) {
            location = locationManager
                    .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

        if (location != null) {
            CallBackLocation(location);
            return;
        }

        // Returns silently when a request is already pending, so a repeated call neither sends a
        // message nor restarts the timeout.
        if (LocationUtils.locationListener != null) {
            Debug.Warning("正在定位!");
            return;
        }
        locationListener = new MyLocationListener();
        timer = new Timer();
        // Only the first enabled provider, checked in the order network, GPS, passive, gets the
        // listener, and its callbacks run on the main looper.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener, Looper.getMainLooper());
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener, Looper.getMainLooper());
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener, Looper.getMainLooper());
        } else {
            // No provider is enabled, so the listener and timer created above are dropped before
            // reporting "405".
            locationListener = null;
            removeTimer();
            CallBackError("405");
            return;
        }
        // Runs on the Timer's own background thread, not on the main looper.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Debug.Warning("Require GPS time out, stop requesting!!!");
                LocationUtils.CallBackError("404");
                LocationUtils.removeTimer();
                LocationUtils.remove();
            }

        };
        // The timeout is 1000 * 60 * 1 = 60,000 ms, one minute. If no fix arrives by then, Unity
        // gets reason "404", the timer is stopped and the listener is unregistered.
        timer.schedule(task, 1000 * 60 * 1);
    }

    /**
     * A null location is reported as "404". Any exception while building or sending the JSON is
     * only logged, so Unity then receives no message for this fix.
     */
    public static void CallBackLocation(Location location) {
        try {
            if (location == null) {
                CallBackError("404");
                return;
            }
            Geocoder geocoder = new Geocoder(MainActivity.getUnityActivity().getApplicationContext());
            List<Address> addArr = null;
            try {
                // Asks for at most one address, and only its country code is used.
                addArr = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                // Without the geocoder's service the fix is still sent, only without countryCode.
                Debug.Error(e.toString());
            }
            JSONObject json = new JSONObject();
            json.put("Method", "OnGetLocation");
            json.put("stateCode", "0");
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("precision", location.getAccuracy());
            json.put("source", location.getProvider());
            // countryCode is sent only when the geocoder returned at least one address.
            if (addArr != null && addArr.size() > 0) {
                json.put("countryCode", addArr.get(0).getCountryCode());
            }
            Common.SendToUnity(json);
        } catch (Exception e) {
            Debug.Error(e.toString());
        }
    }

    /**
     * Reason codes sent from this file: "405" when GPS is off or no provider is enabled, "-1" when
     * permission is not granted and the dialog is not shown, and "404" for a timeout or a null
     * location.
     */
    public static void CallBackError(String err) {
        try {
            JSONObject json = new JSONObject();
            json.put("Method", "OnGetLocation");
            json.put("stateCode", -1);
            json.put("reason", err);
            Common.SendToUnity(json);
        } catch (Exception e) {
            Debug.Error(e.toString());
        }
    }

    /**
     * Does nothing on API 23 or later when the coarse permission is denied; otherwise it
     * unregisters the listener and clears locationListener so a later getLocation can start a new
     * request.
     */
    public static void remove() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && MainActivity.getUnityActivity().getApplicationContext().checkSelfPermission(MULTI_PERMISSIONS[0]) == PackageManager.PERMISSION_DENIED) {
            return;
        }
        if (locationManager != null && locationListener != null) {
            // 主动停止位置更新，节省电量
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    /**
     * Cancelling discards any pending timeout task, and nulling the field lets the next request
     * create a fresh Timer.
     */
    public static void removeTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
