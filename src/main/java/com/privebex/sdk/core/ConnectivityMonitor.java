/*
 * Tracks two status strings, device network and server reachability, both starting as "unknown".
 * start registers a default-network callback whose events, like start itself, run probe. probe
 * reads local connectivity on the calling thread, pings the server on the io thread only when
 * online, and applies the result on the main thread through update. update emits
 * ConnectivityChanged only when a status changed, and runs onNetworkRestored when the network goes
 * from offline to online. stop unregisters the callback so that a later start can register it
 * again.
 */
package com.privebex.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.privebex.sdk.direct.DirectBusinessGateway;

/** Tracks device network and game-center reachability; emits ConnectivityChanged on a change. */
public final class ConnectivityMonitor {

    private final ConnectivityManager manager;
    private final DirectBusinessGateway gateway;
    private final EventDispatcher dispatcher;
    private final Runnable onNetworkRestored;
    private volatile String networkStatus = "unknown";
    private volatile String serverStatus = "unknown";
    /**
     * Guarded by the synchronized start and stop; a non-null value means the callback is
     * registered.
     */
    private ConnectivityManager.NetworkCallback callback;

    public ConnectivityMonitor(Context context, DirectBusinessGateway gateway, EventDispatcher dispatcher,
                               Runnable onNetworkRestored) {
        this.manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.gateway = gateway;
        this.dispatcher = dispatcher;
        this.onNetworkRestored = onNetworkRestored;
    }

    /** Registers the network callback once, then probes. */
    public synchronized void start() {
        if (callback == null) {
            callback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // Posting moves each probe to the main thread, the same thread as the results
                    // posted from probe.
                    MainThreadExecutor.post(ConnectivityMonitor.this::probe);
                }

                @Override public void onLost(Network network) {
                    MainThreadExecutor.post(ConnectivityMonitor.this::probe);
                }
            };
            manager.registerDefaultNetworkCallback(callback);
        }
        probe();
    }

    public boolean isOnline() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void probe() {
        final String network = isOnline() ? "online" : "offline";
        MainThreadExecutor.io(() -> {
            // When offline the ping is skipped, so the server status becomes "unreachable" without
            // a request.
            final String server = "online".equals(network) && gateway.ping().ok() ? "ok" : "unreachable";
            MainThreadExecutor.post(() -> update(network, server));
        });
    }

    private void update(String network, String server) {
        String previousNetwork = networkStatus;
        // Repeated probes with the same result emit nothing.
        if (network.equals(previousNetwork) && server.equals(serverStatus)) return;
        networkStatus = network;
        serverStatus = server;
        dispatcher.emit("ConnectivityChanged", snapshot());
        // Only a change from offline to online counts; a change from "unknown" does not, so the
        // first probe after start never triggers a restore.
        if ("offline".equals(previousNetwork) && "online".equals(network)) onNetworkRestored.run();
    }

    public String snapshotJson() {
        return snapshot().toString();
    }

    private Json.Obj snapshot() {
        return Json.object().put("networkStatus", networkStatus).put("serverStatus", serverStatus);
    }

    public synchronized void stop() {
        if (callback != null) {
            manager.unregisterNetworkCallback(callback);
            callback = null;
        }
    }
}
