package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * A vendor module of the unified SDK layer, created by the SDK core for its entry in
 * assets/unisdk/sdkconfig.json and driven by the game through jsonCast.
 */
public abstract class SDKProxyBase {
    private Activity mActivity;
    private InitListener mInitListener;

    public void init(Activity activity, JSONObject params, InitListener listener, SDKDelegate sdkDelegate) {
        mActivity = activity;
        mInitListener = listener;
        vendorInit(activity, params, listener, sdkDelegate);
    }

    protected void onVendorInitSuccess() {
        if (mInitListener != null) {
            mInitListener.onSuccess();
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getAppContext() {
        return mActivity.getApplicationContext();
    }

    public abstract void jsonCast(String action, String json, byte[] data);

    public abstract String getSDKName();

    public abstract String getSDKVersionName();

    protected abstract void vendorInit(Activity activity, JSONObject params, InitListener listener,
                                       SDKDelegate sdkDelegate);
}
