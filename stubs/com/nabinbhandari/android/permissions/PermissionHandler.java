/* Stand-in for the permissions library (com.nabinbhandari.android:permissions), which no registry here serves. */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public abstract class PermissionHandler {

    public abstract void onGranted();

    /**
     * Only logs here. The library's default onDenied also shows a "Permission Denied" toast.
     */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        Log.d("Permissions", "Denied: " + deniedPermissions);
    }
}
