package com.torbenix.ejoysdk.apmhelper;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.torbenix.TestSupport;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.m2.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EjoyNetAnalysisManagerTest {
    @Test
    public void checkNetworkStatusTellsWifiMobileAndNone() {
        EjoyNetAnalysisManager manager = new EjoyNetAnalysisManager(RuntimeEnvironment.getApplication());
        TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(EjoyNetStatus.NET_STATUS_WIFI, manager.checkNetworkStatus().getNetStatus());
        TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(EjoyNetStatus.NET_STATUS_MOBILE, manager.checkNetworkStatus().getNetStatus());
        TestSupport.setNetwork(-1, 0);
        assertEquals(EjoyNetStatus.NET_STATUS_NOT_REACHABLE, manager.checkNetworkStatus().getNetStatus());
    }

    @Test
    public void connectivityBroadcastReachesSdkListener() throws Exception {
        TestSupport.reset(EjoySDK.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        List<EjoyNetStatus> statuses = new ArrayList<>();
        EjoySDK.getInstance().registerNetworkStatusChanged(info -> statuses.add(info.getNetStatus()));
        EjoySDK.getInstance().networkMonitorStart();
        TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(List.of(EjoyNetStatus.NET_STATUS_MOBILE), statuses);
    }
}
