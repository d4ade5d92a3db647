/*
 * Checks that NetworkMonitor reports a loss only when no network is left, by calling by hand the
 * ConnectivityManager callback it registers, with two networks.
 */
package com.apps.trudio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.ConnectionListener;
import app.util.NetworkMonitor;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    @Test
    public void aLossIsToldOnlyOnceNoInternetNetworkIsLeft() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> events = new ArrayList<>();
        new NetworkMonitor(context, new ConnectionListener() {
            @Override public void onNetworkAvailable() { events.add("available"); }
            @Override public void onNetworkLost() { events.add("lost"); }
        });
        // The monitor's constructor registered this callback; the test takes the first one the
        // shadow manager holds.
        ConnectivityManager.NetworkCallback callback = shadowOf(context.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().iterator().next();
        // Two distinct networks, told apart only by the ids 1 and 2.
        Network cellular = ShadowNetwork.newInstance(1);
        Network wifi = ShadowNetwork.newInstance(2);

        callback.onAvailable(cellular);
        callback.onAvailable(wifi);
        callback.onLost(cellular); // the device moved from mobile data to Wi-Fi
        // Losing one of two networks reports nothing; each onAvailable reported once.
        assertEquals(Arrays.asList("available", "available"), events);
        callback.onLost(wifi);
        // Losing the last network reports "lost" exactly once.
        assertEquals(Arrays.asList("available", "available", "lost"), events);
    }
}
