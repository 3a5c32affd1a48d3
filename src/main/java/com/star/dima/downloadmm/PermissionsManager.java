package com.star.dima.downloadmm;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Base of the permission handlers: checks permissions, asks for the missing ones and routes the
 * answer to the hooks. The Activity must forward onRequestPermissionsResult here.
 */
public abstract class PermissionsManager {

    /**
     * The same code DownloadPermissionHandler requests with, so its requests are answered through
     * onRequestPermissionsResult below as well.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1337;
    private final Activity activity;

    protected PermissionsManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Calls onPermissionGranted at once when every permission is held. Otherwise the rationale is
     * shown when the system asks for one, i.e. after an earlier denial, and the request is made
     * directly when it does not.
     */
    public void checkPermissions(String... permissions) {
        // Without an Activity nothing can be checked or requested.
        if (activity == null) {
            onPermissionsDenied();
            return;
        }
        if (hasPermissions(permissions)) {
            onPermissionGranted();
            return;
        }
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showRequestPermissionRationale();
                return;
            }
        }
        ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
    }

    public boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (
                ContextCompat.checkSelfPermission(activity, permission) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the result belonged to this manager. A denial the system would ask about
     * again goes to onPermissionsDenied; a denial it will no longer ask about (never ask again)
     * goes to requestDisallowedAction. An empty result means the request was interrupted and
     * counts as denied.
     */
    public boolean onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        if (requestCode != PERMISSIONS_REQUEST_CODE) {
            return false;
        }
        if (grantResults.length == 0) {
            onPermissionsDenied();
            return true;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        permissions[i]
                    )
                ) {
                    onPermissionsDenied();
                } else {
                    requestDisallowedAction();
                }
                return true;
            }
        }
        onPermissionGranted();
        return true;
    }

    public abstract void onPermissionGranted();

    /**
     * Explains why the permissions are needed; it is up to the subclass to request them again.
     */
    public abstract void showRequestPermissionRationale();

    /**
     * Called when the system no longer shows the request dialog for a denied permission.
     */
    public abstract void requestDisallowedAction();

    /**
     * Does nothing by default; subclasses override it to react to a denial.
     */
    public void onPermissionsDenied() {
    }
}
