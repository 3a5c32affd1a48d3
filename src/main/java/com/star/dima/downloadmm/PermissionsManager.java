package com.star.dima.downloadmm;

import android.app.Activity;

/**
 * Base of the permission handlers: the hooks that DownloadPermissionHandler fills in and calls.
 */
public abstract class PermissionsManager {
    /**
     * The activity is not stored here; a subclass that needs it must keep its own reference.
     */
    protected PermissionsManager(Activity activity) {
    }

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
