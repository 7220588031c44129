/* Stand-in for the permissions library (com.nabinbhandari.android:permissions), which no registry here serves. */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

public class Permissions {

    /**
     * Never requests the permission, unlike the library; an ungranted one goes straight to
     * onDenied.
     */
    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
            handler.onGranted();
        else
            handler.onDenied(context, new ArrayList<>(Collections.singletonList(permission)));
    }
}
