/*
 * Robolectric tests of network status reporting. They switch the simulated connection type through
 * TestSupport and check three things: the status that EjoyNetAnalysisManager reports, that
 * unregistering stops signal-strength tracking, and that a connectivity change reaches a listener
 * registered on the EjoySDK singleton once monitoring has started.
 */
package com.torbenix.ejoysdk.apmhelper;

import android.net.ConnectivityManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.torbenix.TestSupport;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.m2.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EjoyNetAnalysisManagerTest {
    @Test
    public void checkNetworkStatusTellsWifiMobileAndNone() {
        EjoyNetAnalysisManager manager = new EjoyNetAnalysisManager(RuntimeEnvironment.getApplication());
        TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(EjoyNetStatus.NET_STATUS_WIFI, manager.checkNetworkStatus().getNetStatus());
        TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(EjoyNetStatus.NET_STATUS_MOBILE, manager.checkNetworkStatus().getNetStatus());
        // With type -1 the manager reports NET_STATUS_NOT_REACHABLE rather than wifi or mobile.
        TestSupport.setNetwork(-1, 0);
        assertEquals(EjoyNetStatus.NET_STATUS_NOT_REACHABLE, manager.checkNetworkStatus().getNetStatus());
    }

    @Test
    public void unregisterStopsSignalStrengthUpdates() throws Exception {
        EjoyNetAnalysisManager manager = new EjoyNetAnalysisManager(RuntimeEnvironment.getApplication());
        // An empty listener is enough here: registering only has to start the signal listening
        // that unregister must then undo.
        manager.register(info -> { });
        manager.unregister();
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // Pushes a new signal strength after unregister, so a listener that was still attached
        // would store it.
        shadowOf(telephony).setSignalStrength(Shadow.newInstanceOf(SignalStrength.class));
        // The private field is read by reflection, and null shows that the pushed update was not
        // stored.
        Field signal = EjoyNetAnalysisManager.class.getDeclaredField("mMobileSignalStrength");
        signal.setAccessible(true);
        assertNull(signal.get(manager));
    }

    @Test
    public void connectivityBroadcastReachesSdkListener() throws Exception {
        // Resets EjoySDK before the activity builds it up, so this test starts from a fresh SDK.
        TestSupport.reset(EjoySDK.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        List<EjoyNetStatus> statuses = new ArrayList<>();
        EjoySDK.getInstance().registerNetworkStatusChanged(info -> statuses.add(info.getNetStatus()));
        // Monitoring starts after the listener is registered, so the single mobile change yields
        // exactly one status, with no extra entry for the initial state.
        EjoySDK.getInstance().networkMonitorStart();
        TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(List.of(EjoyNetStatus.NET_STATUS_MOBILE), statuses);
    }
}
