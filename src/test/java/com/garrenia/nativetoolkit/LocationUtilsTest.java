/*
 * Tests Unity's calls into LocationUtils under Robolectric, reading the results back from the
 * lines that UnityPlayer.UnitySendMessage logs under the tag "Unity". Each test resets
 * LocationUtils' static state and builds MainActivity. It then sets permissions, providers and
 * stored fixes through the shadows before calling getLocation. A fix comes either at once from a
 * stored location, or later through the registered listener. Permission answers arrive through the
 * dialog's result or a direct onRequestPermissionsResult call.
 */
package com.garrenia.nativetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

/** Unity's calls into LocationUtils, run through MainActivity, read as Unity receives them. */
@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {
    private MainActivity activity;
    /**
     * The shadow of the activity's LocationManager: it sets providers and stored fixes, delivers
     * live fixes and lists the registered update listeners.
     */
    private ShadowLocationManager locations;

    /** Finds an address in France wherever it is asked. */
    @Implements(Geocoder.class)
    public static class FranceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setCountryCode("FR");
            return List.of(address);
        }
    }

    /** A geocoder with no service to reach. */
    @Implements(Geocoder.class)
    public static class OfflineGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
                throws IOException {
            throw new IOException("Service not Available");
        }
    }

    @Before
    public void startApp() throws Exception {
        // mInstance is private, so reflection clears it, and getInstance in this test builds a new
        // instance rather than reusing one from an earlier test.
        Field instance = LocationUtils.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static fields outlive a test; a listener left set would count as a pending request, and
        // getLocation would then send nothing.
        LocationUtils.locationListener = null;
        LocationUtils.shouldShowBefReq = false;
        // Creating MainActivity sets UnityPlayer.currentActivity, which
        // MainActivity.getUnityActivity returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void stopTimeout() {
        // A test that ends with a request pending leaves its timeout scheduled; removing it here
        // keeps it out of later tests.
        LocationUtils.removeTimer();
    }

    private void grant() {
        // Grants every permission in MULTI_PERMISSIONS, so the permission check passes without a
        // dialog.
        shadowOf(activity.getApplication()).grantPermissions(LocationUtils.MULTI_PERMISSIONS);
    }

    private void getLocation() {
        LocationUtils.getInstance(activity).getLocation();
        // Idling the main looper runs the work that getLocation posted, so messages and listeners
        // are in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static List<JSONObject> unityMessages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        // UnitySendMessage logs the object, the method and the JSON separated by spaces, so the
        // JSON starts at the first '{'; every message must be an OnGetLocation.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            assertTrue(item.msg, item.msg.startsWith("NativeToolKit OnNativeMessage {"));
            JSONObject json = new JSONObject(item.msg.substring(item.msg.indexOf('{')));
            assertEquals("OnGetLocation", json.getString("Method"));
            messages.add(json);
        }
        return messages;
    }

    private static void assertError(String reason, JSONObject message) throws Exception {
        // stateCode -1 is compared as an Integer, while success carries the String "0"; a String
        // "-1" would fail here.
        assertEquals(-1, message.get("stateCode"));
        assertEquals(reason, message.getString("reason"));
    }

    /** Answers the permission dialog as the system does, through the activity's own dispatch. */
    private void answerDialog(int result) {
        // The permission request shows up as a started activity; its result, carrying the names
        // and the same answer twice, goes back through receiveResult to
        // onRequestPermissionsResult.
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, LocationUtils.MULTI_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result, result});
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = FranceGeocoder.class)
    public void knownFixIsSentAtOnceWithItsCountry() throws Exception {
        grant();
        // The network's fix comes before the GPS's.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location network = fix(48.85, 2.35);
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // The GPS's stored fix at 10, 10 must not be the one sent.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(10, 10));
        getLocation();

        List<JSONObject> messages = unityMessages();
        // One message, sent from the stored fix without waiting for updates, so no listener stays
        // registered.
        assertEquals(1, messages.size());
        JSONObject json = messages.get(0);
        // On success, stateCode is the String "0", and precision carries the fix's accuracy of 12.
        assertEquals("0", json.get("stateCode"));
        assertEquals(48.85, json.getDouble("latitude"), 1e-9);
        assertEquals(2.35, json.getDouble("longitude"), 1e-9);
        assertEquals(12.0, json.getDouble("precision"), 1e-6);
        assertEquals(LocationManager.NETWORK_PROVIDER, json.getString("source"));
        assertEquals("FR", json.getString("countryCode"));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    @Config(shadows = OfflineGeocoder.class)
    public void fixIsSentWithoutCountryWhenTheGeocoderFails() throws Exception {
        grant();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.42, -3.7));
        getLocation();

        List<JSONObject> messages = unityMessages();
        assertEquals(1, messages.size());
        assertEquals("0", messages.get(0).get("stateCode"));
        assertEquals(40.42, messages.get(0).getDouble("latitude"), 1e-9);
        assertTrue(messages.get(0).isNull("countryCode"));
    }

    @Test
    public void liveFixIsSentOnceThenUpdatesStop() throws Exception {
        grant();
        // With no stored fix, getLocation registers one listener and sends nothing until a fix
        // arrives.
        getLocation();
        assertTrue(unityMessages().isEmpty());
        assertEquals(1, locations.getLocationUpdateListeners().size());

        // The simulated fix reaches MyLocationListener, which sends it, stops the updates and
        // cancels the timer, as the next asserts check.
        locations.simulateLocation(fix(51.5, -0.12));
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> messages = unityMessages();
        assertEquals(1, messages.size());
        assertEquals("0", messages.get(0).get("stateCode"));
        assertEquals(51.5, messages.get(0).getDouble("latitude"), 1e-9);
        assertTrue(messages.get(0).isNull("countryCode"));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertNull(LocationUtils.timer);

        // Clearing every provider's stored fix keeps the next call from being answered at once, so
        // its new listener shows that the first was released.
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            locations.setLastKnownLocation(provider, null);
        }
        getLocation();
        assertEquals(1, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void callWhilePendingSendsNothingMore() throws Exception {
        grant();
        getLocation();
        Object pending = LocationUtils.locationListener;
        getLocation();

        assertTrue(unityMessages().isEmpty());
        assertSame(pending, LocationUtils.locationListener);
        assertEquals(1, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void locationSwitchedOffSends405() throws Exception {
        grant();
        locations.setLocationEnabled(false);
        getLocation();

        List<JSONObject> messages = unityMessages();
        assertEquals(1, messages.size());
        assertError("405", messages.get(0));
    }

    @Test
    public void missingPermissionAsksAndAGrantSendsTheFix() throws Exception {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.68, 139.69));
        getLocation();
        // 10000 is MainActivity.LOCATION_REQUEST_CODE, the code that onRequestPermissionsResult
        // answers to.
        assertEquals(10000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(unityMessages().isEmpty());

        // Granted before the answer, so the getLocation that onRequestPermissionsResult runs on a
        // grant passes its check and finds the stored fix.
        grant();
        answerDialog(PackageManager.PERMISSION_GRANTED);
        List<JSONObject> messages = unityMessages();
        assertEquals(1, messages.size());
        assertEquals("0", messages.get(0).get("stateCode"));
        assertEquals(139.69, messages.get(0).getDouble("longitude"), 1e-9);
    }

    @Test
    public void finalRefusalIsRecordedAndNotAskedAgain() throws Exception {
        getLocation();
        // A denial with no rationale before or after the dialog is recorded as not to ask again.
        answerDialog(PackageManager.PERMISSION_DENIED);
        assertTrue(activity.getSharedPreferences("PermissionNotAskRecord", Context.MODE_PRIVATE).getBoolean("Location", false));

        getLocation();
        // The recorded refusal stops the dialog: the second call sends its -1 straight away,
        // giving two -1 messages in all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        List<JSONObject> messages = unityMessages();
        assertEquals(2, messages.size());
        assertError("-1", messages.get(0));
        assertError("-1", messages.get(1));
    }

    @Test
    public void refusalWithARationaleIsNotRecorded() throws Exception {
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(LocationUtils.MULTI_PERMISSIONS[0], true);
        // With a rationale to show, getLocation sends -1 without starting the dialog.
        getLocation();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertError("-1", unityMessages().get(0));

        // A denial delivered directly is not recorded while a rationale would be shown.
        activity.onRequestPermissionsResult(MainActivity.LOCATION_REQUEST_CODE, LocationUtils.MULTI_PERMISSIONS,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertError("-1", unityMessages().get(1));
        assertTrue(!activity.getSharedPreferences("PermissionNotAskRecord", Context.MODE_PRIVATE).contains("Location"));
    }
}
