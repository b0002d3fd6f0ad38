/*
 * Tracks the device's connectivity and signal strength and reports each change to a registered
 * EjoyOnSdkListener. register stores the listener, then either adopts a caller-supplied thread
 * pool for postNetTask or replaces its own EjoyCommandRunner, and finally starts a connectivity
 * broadcast receiver plus a telephony signal-strength listener. Each connectivity broadcast runs
 * checkNetworkStatus, passes the result to the listener and cancels the command runner when the
 * network is reachable. The telephony callback caches the latest SignalStrength, which
 * checkNetworkStatus later turns into a mobile dBm value. register, unregister and destroy are
 * synchronized on the instance; unregister removes both listeners and shuts the runner down.
 */
package com.torbenix.ejoysdk.apmhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torbenix.ejoysdk.EjoySDKPrivacyManager;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.utils.tasks.Priority;
import com.torbenix.ejoysdk.utils.tasks.RuntimeState;

import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

public class EjoyNetAnalysisManager {
    private final String TAG = getClass().getSimpleName();

    private TelephonyManager mTelephonyManager;
    /**
     * Callbacks arrive only while the listen registration made in startMonitorNetStatus is active;
     * until the first one, mMobileSignalStrength stays null and mobile networks report no
     * strength.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            mMobileSignalStrength = signalStrength;
        }
    };

    private Context mContext;
    ////////网络状态监测
    private NetStatusReceiver mNetStatusReceiver;
    private EjoyOnSdkListener mSdkListener;

    //网络状态探测命令执行器
    private EjoyCommandRunner mCommandRunner;

    //移动网络Signal Strength
    private SignalStrength mMobileSignalStrength;

    /**
     * Any exception from the service lookup is printed and swallowed, so construction itself does
     * not throw; mTelephonyManager then stays null.
     */
    public EjoyNetAnalysisManager(Context context) {
        try {
            mContext = context;
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前网络信息，适用于api 23以上
     *
     * @param mgr
     * @return
     */
    private NetworkInfo checkNetworkStatus_api23_up(ConnectivityManager mgr) {
        NetworkInfo netInfo = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = mgr.getAllNetworks();
            netInfo = mgr.getActiveNetworkInfo();

            //当前活动网络不可用时，查找其他已连接的网络
            if (netInfo == null || !netInfo.isConnected()) {
                for (Network network : networks) {
                    netInfo = mgr.getNetworkInfo(network);
                    if (netInfo != null && netInfo.isConnected()) {
                        break;
                    }
                }
            }
        }
        return netInfo;
    }

    /****************************************************
     *
     * 网络状态变化广播接收器
     *
     */
    private class NetStatusReceiver extends BroadcastReceiver {
        private final String TAG = getClass().getSimpleName();

        /**
         * Null intents, empty actions and any action other than CONNECTIVITY_ACTION are dropped
         * before any work is done. The listener is notified on every matching broadcast, whether
         * or not the status actually changed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (!TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }

            EjoyNetworkInfo networkInfo = checkNetworkStatus();
            if (mSdkListener != null) {
                mSdkListener.onNetworkStatusChanged(networkInfo);
            }

            //如果网络可达 取消掉网络探测命令
            if (networkInfo != null && networkInfo.getNetStatus() != EjoyNetStatus.NET_STATUS_NOT_REACHABLE) {
                if (mCommandRunner != null) {
                    mCommandRunner.cancel();
                }
            }

        }
    };

    /**
     * 检测网络状态
     */
    public EjoyNetworkInfo checkNetworkStatus() {
        NetworkInfo networkinfo = null;

        ConnectivityManager curConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (curConnMgr != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//android 6 api 23
                networkinfo = curConnMgr.getActiveNetworkInfo();
            } else {//api 23以上
                networkinfo = checkNetworkStatus_api23_up(curConnMgr);
            }
        }

        EjoyNetworkInfo ejoyNetworkInfo = new EjoyNetworkInfo(networkinfo);

        //以下获取rssi，需要声明相应permission
        boolean hasWifiStatePermission = GrantManager.hasDeclarePermission(mContext, "android.permission.ACCESS_WIFI_STATE");
        if (!hasWifiStatePermission) {
            return ejoyNetworkInfo;
        }

        // Stays 0 for a mobile network when no SignalStrength has been cached yet, and that 0 is
        // still stored.
        int dbm = 0;
        try {
            if (networkinfo == null || !networkinfo.isConnected()) {
                return ejoyNetworkInfo;
            }

            if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return ejoyNetworkInfo;
                }

                WifiInfo wifiinfo = EjoySDKPrivacyManager.getConnectionInfo(wifiManager);
                if (wifiinfo == null) {
                    return ejoyNetworkInfo;
                }

                dbm = wifiinfo.getRssi();
            } else if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Example: a GSM reading of 20 becomes 20 * 2 - 113 = -73 dBm, while 99 is passed
                // through unchanged as 99; non-GSM networks use the CDMA dBm value as is.
                if (mMobileSignalStrength != null) {
                    // GSM信号值99表示未知，其余换算为dBm
                    dbm = mMobileSignalStrength.isGsm() ?
                            (mMobileSignalStrength.getGsmSignalStrength() != 99 ? mMobileSignalStrength.getGsmSignalStrength() * 2 - 113
                                    : mMobileSignalStrength.getGsmSignalStrength())
                            : mMobileSignalStrength.getCdmaDbm();
                }

            } else {
                // Any other network type, such as Ethernet, returns without a strength.
                return ejoyNetworkInfo;
            }
            ejoyNetworkInfo.setSignalStrength(dbm);
        } catch (Exception e) {
            //
        }
        return ejoyNetworkInfo;
    }

    /**
     * A non-null receiver means monitoring is already running, so repeated register calls do not
     * register twice. It must be undone by stopMonitorNetStatus, which removes both the receiver
     * and the telephony listener.
     */
    private void startMonitorNetStatus() {
        if (null != mNetStatusReceiver) {
            return;
        }

        mNetStatusReceiver = new NetStatusReceiver();
        IntentFilter filter = new IntentFilter();
        // This string is the value of ConnectivityManager.CONNECTIVITY_ACTION, which onReceive
        // compares against.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addCategory("android.intent.category.DEFAULT");
        mContext.registerReceiver(mNetStatusReceiver, filter);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    private void stopMonitorNetStatus() {
        if (null == mNetStatusReceiver) {
            return;
        }

        mContext.unregisterReceiver(mNetStatusReceiver);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Cleared last so that a later startMonitorNetStatus registers both listeners again.
        mNetStatusReceiver = null;
    }

    /**
     * Shuts the runner down and drops its reference; unlike unregister, it leaves the receiver and
     * the telephony listener as they are.
     */
    synchronized void destroy() {
        destroyObj();
        mCommandRunner = null;
    }

    synchronized void setSdkListener(EjoyOnSdkListener listener) {
        this.mSdkListener = listener;
    }

    public synchronized EjoyOnSdkListener getRegisterListener() {
        return mSdkListener;
    }

    /**
     * Passes no executor, so this path always shuts down any existing command runner and starts a
     * fresh one.
     */
    public synchronized void register(EjoyOnSdkListener listener) {
        register(listener, null);
    }

    /**
     * When an executor is given, it becomes the target of postNetTask and any existing command
     * runner is left running. Without one, the old runner is shut down and replaced. In both cases
     * monitoring is started at most once.
     */
    synchronized void register(EjoyOnSdkListener listener, ThreadPoolExecutor threadPoolExecutor) {
        //注册监听器
        setSdkListener(listener);

        //初始化命令执行器
        if (null != threadPoolExecutor) {
            mExecutor = threadPoolExecutor;
        } else {
            if (null != mCommandRunner) {
                mCommandRunner.shutdownNow();
            }
            mCommandRunner = new EjoyCommandRunner();
            mCommandRunner.start();
        }

        startMonitorNetStatus();
    }

    /**
     * Keeps both the listener and the mCommandRunner reference; a later register without an
     * executor shuts that runner down again before replacing it.
     */
    public synchronized void unregister() {
        stopMonitorNetStatus();
        destroyObj();
    }

    private synchronized void destroyObj() {
        if (null != mCommandRunner) {
            mCommandRunner.shutdownNow();
        }
    }

    /**
     * Static, so the flag is shared by every instance; stack walking happens only while it is on.
     */
    private static boolean sDebugMode = false;
    public static void setDebugMode(boolean b) {
        sDebugMode = b;
    }

    private static String guessTaskName() {
        if (sDebugMode) {
            // Reads the frame at index 5 of the current thread's trace, so the name depends on the
            // call depth through postNetTask.
            return guessTaskName(Thread.currentThread().getStackTrace(), 5);
        }
        return "";
    }

    private static String guessTaskName(StackTraceElement[] stackTrace, int depth) {
        if (stackTrace.length > depth) {
            StackTraceElement ste = stackTrace[depth];
            String cls = ste.getClassName();
            // With no dot, lastIndexOf gives -1, so the whole class name is kept.
            cls = cls.substring(cls.lastIndexOf(".") + 1, cls.length());
            String taskName = null;
            if (cls.startsWith("RemotePropertySource")) {
                depth = 9;
                taskName = guessTaskName(stackTrace, depth);
            } else if (cls.startsWith("SdkRequest")) {
                depth = 11;
                taskName = guessTaskName(stackTrace, depth);
            }
            if (!TextUtils.isEmpty(taskName)) {
                return taskName;
            }
            return String.format("%s.%s[ln:%d]", cls, ste.getMethodName(), ste.getLineNumber());
        }
        return "";
    }

    private ThreadPoolExecutor mExecutor;
    /**
     * The task is silently dropped when RuntimeState reports shutdown or when register received no
     * executor. Because it is wrapped in a FutureTask, exceptions from the runnable are caught in
     * the future instead of reaching the pool thread.
     */
    private void postNetTask(Runnable runnable, Priority priority) {
        if (RuntimeState.instance().isShutdown()) {
            return;
        }
        if (mExecutor != null) {
            String taskName = guessTaskName();
            mExecutor.execute(new NetPriorityTask(taskName, runnable, priority));
        }
    }

    /**
     * Carries its priority so a priority-ordering queue can sort tasks: a smaller priority.mValue
     * compares lower and is taken first. postTime is recorded but not used in compareTo, so tasks
     * of equal priority compare as 0.
     */
    static class PriorityTask extends FutureTask<Void> implements Comparable<PriorityTask> {

        protected String name;
        protected Priority priority;
        protected long postTime = 0;

        public PriorityTask(String taskName, Runnable runnable, Priority priority) {
            super(runnable, null);
            this.priority = priority;
            this.name = taskName;
            this.postTime = System.currentTimeMillis();
        }

        @Override
        public int compareTo(PriorityTask other) {

            //相等
            if (this == other) {
                return 0;
            }
            // A null argument compares greater, so this task sorts ahead of it.
            if (other == null) {
                return -1;
            }

            int result = 0;
            if (priority.mValue < other.priority.mValue) {
                result = -1;
            } else if (priority.mValue == other.priority.mValue) {
                result = 0;
            } else {
                result = 1;
            }

            return result;
        }
    }

    static class NetPriorityTask extends PriorityTask {
        public NetPriorityTask(String name, Runnable runnable, Priority priority) {
            super(name, runnable, priority);
        }
    }
}
