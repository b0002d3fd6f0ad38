/*
 * Forwards permission requests from the crop code unchanged to GrantManager.requestPermissions;
 * the activity, permissions and callback follow its contract.
 */
package com.torbenix.ejoysdk.img.crop;

import android.app.Activity;

import com.torbenix.ejoysdk.grant.GrantCallback;
import com.torbenix.ejoysdk.grant.GrantManager;

public class PermissionHelper {
    /**
     * The contract of GrantManager.requestPermissions.
     */
    public static void checkPermission(Activity activity, String[] permissions, GrantCallback callback) {
        GrantManager.requestPermissions(activity, permissions, callback);
    }
}
