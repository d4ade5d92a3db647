/*
 * Watches the system for networks that offer internet over Wi-Fi or cellular and reports changes
 * to a ConnectionListener. Registration happens in the constructor and lasts until unregister is
 * called. The callback keeps the set of matching networks that are up, so moving from one network
 * to another does not report a loss. onNetworkAvailable fires for each network that comes up.
 * onNetworkLost fires when the last one goes, or whenever the system reports that none could be
 * found.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class NetworkMonitor {
    private ConnectionListener listener;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    // The matching networks that are up; a loss is reported only once none is left.
    private final Set<Network> networks = new HashSet<>();

    public NetworkMonitor(Context context, ConnectionListener listener) {
        this.listener  = listener;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Network is available
                Log.d("WebSocket", "Network is available");
                networks.add(network);
                if (listener != null) {
                    listener.onNetworkAvailable();
                }
            }

            @Override
            public void onLost(Network network) {
                // Network is lost
                Log.d("WebSocket", "Network is lost");
                networks.remove(network);
                if (listener != null && networks.isEmpty()) {
                    listener.onNetworkLost();
                }
            }

            @Override
            public void onUnavailable() {
                // Network is unavailable
                Log.d("WebSocket", "Network is unavailable");
                if (listener != null) {
                    listener.onNetworkLost();
                }
            }
        };
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    /**
     * Until this runs, the system keeps the callback registered, and with it the listener it
     * calls.
     */
    public void unregister() {
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }
}
