package com.torbenix.ejoysdk.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for runtime permissions on GrantManager's behalf and answers its callback from the user's
 * choice, so the SDK gets permission results without its host activity forwarding them.
 */
public class GrantActivity extends Activity {
    static final String EXTRA_REQUEST_ID = "ejoy_grant_request_id";
    private static final int REQUEST_CODE = 1;
    private static final AtomicInteger sNextRequestId = new AtomicInteger();
    private static final Map<Integer, Request> sRequests = new ConcurrentHashMap<>();

    private static class Request {
        final String[] permissions;
        final GrantCallback callback;

        Request(String[] permissions, GrantCallback callback) {
            this.permissions = permissions;
            this.callback = callback;
        }
    }

    static int addRequest(String[] permissions, GrantCallback callback) {
        int id = sNextRequestId.incrementAndGet();
        sRequests.put(id, new Request(permissions, callback));
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Request request = sRequests.get(getIntent().getIntExtra(EXTRA_REQUEST_ID, 0));
        if (request == null) {
            finish();
        } else if (savedInstanceState == null) {
            requestPermissions(request.permissions, REQUEST_CODE);
        }
    }

    /**
     * A permission the user did not grant is denied, or denied for good when the system will not
     * ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Request request = sRequests.remove(getIntent().getIntExtra(EXTRA_REQUEST_ID, 0));
        finish();
        if (request == null) {
            return;
        }
        for (int i = 0; i < request.permissions.length; i++) {
            String permission = request.permissions[i];
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                request.callback.onGranted(permission);
            } else if (shouldShowRequestPermissionRationale(permission)) {
                request.callback.onDeny(permission);
            } else {
                request.callback.onDenyNeverAsk(permission);
            }
        }
    }
}
