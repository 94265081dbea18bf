package com.garrenia.nativetoolkit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/** The app's Unity activity and its launcher. */
public class MainActivity extends UnityPlayerActivity {
    /** The request code with which LocationUtils.getLocation asks for the location permission. */
    static final int LOCATION_REQUEST_CODE = 10000;

    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_REQUEST_CODE) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationUtils.getInstance(this).getLocation();
            return;
        }
        // Without a rationale before or after the dialog, the user chose not to be asked again.
        if (!LocationUtils.shouldShowBefReq
                && !shouldShowRequestPermissionRationale(LocationUtils.MULTI_PERMISSIONS[0])) {
            getSharedPreferences("PermissionNotAskRecord", Context.MODE_PRIVATE).edit().putBoolean("Location", true).apply();
        }
        LocationUtils.CallBackError("-1");
    }
}
