/*
 * A Unity player activity that starts SDK initialization through UnityCall and forwards its
 * lifecycle callbacks to the EjoySDK singleton. An instance created with
 * FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes itself at once and sets mRepeatCreate. onStart,
 * onRestart, onDestroy, onConfigurationChanged and onSaveInstanceState then skip forwarding, while
 * onActivityResult, onPause, onStop, onNewIntent and onResume forward before checking the flag.
 * SDK events that reach onEvent are passed to an overridable hook.
 */
package com.torbenix.unitysdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.export.SDKEventHandler;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

public class UnitySdkActivity extends UnityPlayerActivity implements SDKEventHandler{
    private static final String TAG = "UnitySdkActivity";
    /**
     * Set only in onCreate, for an instance that was brought to front and finished immediately.
     */
    public boolean mRepeatCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs before the duplicate check, so the Unity player is set up even in an
        // instance that finishes right away.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        //查看是否为被带到前台的重复实例
        boolean repeat = ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);
        if (repeat) {
            Log.i(TAG, "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            mRepeatCreate = true;
            //踢出自己，用最初的Activity
            finish();
            return;
        }
        // Initialization starts with no handler, and only then does the SDK receive onCreate; a
        // duplicate instance reaches neither call.
        UnityCall.init(this, null);
        EjoySDK.getInstance().onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mRepeatCreate) {
            Log.i(TAG, "onStart is repeat activity!");
            return;
        }
        EjoySDK.getInstance().onStart(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The SDK gets the result before the duplicate check, so a duplicate instance still passes
        // results on.
        EjoySDK.getInstance().onActivityResult(this, requestCode, resultCode, intent);
        if (mRepeatCreate) {
            Log.i(TAG, "onActivityResult is repeat activity!");
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRepeatCreate) {
            Log.i(TAG, "onDestroy is repeat activity!");
            return;
        }
        EjoySDK.getInstance().onDestroy(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mRepeatCreate) {
            Log.i(TAG, "onStart is repeat activity!");
            return;
        }
        EjoySDK.getInstance().onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Here, as in onStop, onNewIntent and onResume, the SDK call comes first, so the flag
        // check only adds a log line.
        EjoySDK.getInstance().onPause(this);
        if (mRepeatCreate) {
            Log.i(TAG, "AppActivity:onPause is repeat activity!");
            return;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EjoySDK.getInstance().onStop(this);
        if (mRepeatCreate) {
            Log.i(TAG, "onStop is repeat activity!");
            return;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        EjoySDK.getInstance().onNewIntent(this, intent);
        if (mRepeatCreate) {
            Log.i(TAG, "onNewIntent is repeat activity!");
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus is reported as gained before the SDK hears onResume.
        onWindowFocusChanged(true);
        EjoySDK.getInstance().onResume(this);
        if (mRepeatCreate) {
            Log.i("onResume", "is repeat activity!");
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        if (mRepeatCreate) {
            Log.i(TAG, "onConfigurationChanged is repeat activity!");
            return;
        }

        EjoySDK.getInstance().onConfigurationChanged(this, config);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mRepeatCreate) {
            Log.i(TAG, "onSaveInstanceState is repeat activity!");
            return;
        }
        EjoySDK.getInstance().onSaveInstanceState(this, outState);
    }

    @Override
    public void onEvent(int event, Map<String, Object> resultMap) {
        // This class handles no events itself; subclasses receive them by overriding
        // onSDKEventHandler.
        onSDKEventHandler(event, resultMap);
    }

    protected void onSDKEventHandler(int event, Map<String, Object> resultMap) {
        //如果有添加SDK特有的回调事件，请通过重写该方法实现。
    }
}
