/*
 * Checks for and asks for runtime permissions, answering through one GrantCallback call per
 * permission. requestPermissions at once reports, on the calling thread, each permission already
 * held, or every permission below Android 6 where they are granted at install. It hands the rest
 * to GrantActivity by a request id, and that activity reports them later from the user's choice.
 * hasDeclarePermission reads the manifest's requested permissions.
 */
package com.torbenix.ejoysdk.grant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GrantManager {
    /**
     * Whether the app's manifest requests the permission.
     */
    public static boolean hasDeclarePermission(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            // An app that requests no permissions has a null array, which reads as not declared.
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Permissions already granted answer at once; the rest are asked for at runtime through
     * GrantActivity.
     */
    public static void requestPermissions(Activity activity, String[] permissions, GrantCallback callback) {
        List<String> asked = new ArrayList<>();
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted(permission);
            } else {
                asked.add(permission);
            }
        }
        // When all permissions were held, no activity starts and the callback already has every
        // answer.
        if (!asked.isEmpty()) {
            // The request is stored statically and only its id travels in the intent, since a
            // callback can't be put into an Intent.
            int requestId = GrantActivity.addRequest(asked.toArray(new String[0]), callback);
            activity.startActivity(new Intent(activity, GrantActivity.class)
                    .putExtra(GrantActivity.EXTRA_REQUEST_ID, requestId));
        }
    }
}
