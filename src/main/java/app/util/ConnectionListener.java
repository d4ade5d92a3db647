package app.util;

/**
 * Told by NetworkMonitor when a network becomes available or is lost.
 */
public interface ConnectionListener {
    /**
     * Only availability is reported, not which network changed.
     */
    void onNetworkAvailable();

    void onNetworkLost();
}
