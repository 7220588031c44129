/*
 * VPN service that opens one Tunnel to the saved AnyConnect server and publishes its progress as
 * an int state to bound VPNConnector objects. onStartCommand closes any older tunnel, steps the
 * state through 1, 3 and 4, and starts a new tunnel whose callbacks are posted to the main thread
 * and applied only while that tunnel is current. Under state 5 getStats returns the tunnel; 6 is
 * both the starting state and the stopped one. Connectors add themselves to the public list when
 * they bind, and get update() on each state change.
 */
package com.talsavan.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tunnel.Tunnel;

public class OpenVpnService extends VpnService {

    /**
     * VPNConnector adds itself here on bind and removes itself on unbind.
     */
    public final ArrayList<VPNConnector> connectors = new ArrayList<>();
    public Date startTime;
    private int connectionState = 6;
    private Tunnel tunnel;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start whose UUID extra names no profile known to ProfileManager returns at once,
        // leaving any running tunnel untouched.
        if (ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID")) == null)
            return START_NOT_STICKY;
        if (tunnel != null)
            tunnel.close();
        UserDefaults userDefaults = new UserDefaults(this);
        // Stored as "host:port": "a:8443" gives host a and port 8443, and with no colon the port
        // is 443.
        String[] server = userDefaults.getAnyConnectServer().split(":");
        // the tunnel stand-in signs in with no user name or password, so authenticating passes at once
        setConnectionState(1);
        setConnectionState(3);
        setConnectionState(4);
        tunnel = new Tunnel(server[0], server.length > 1 ? Integer.parseInt(server[1]) : 443) {
            @Override
            protected void onConnected() {
                startTime = new Date();
                report(this, 5);
            }

            @Override
            protected void onBytes() {
                report(this, 5);
            }

            @Override
            protected void onClosed() {
                report(this, 6);
            }
        };
        tunnel.start();
        return START_NOT_STICKY;
    }

    /**
     * Runs on the main looper and drops events from a tunnel that has since been replaced, or that
     * come after stopVPN set 6, so a late onClosed can't undo a newer connection.
     */
    private void report(Tunnel from, int state) {
        handler.post(() -> {
            if (from == tunnel && connectionState != 6)
                setConnectionState(state);
        });
    }

    private void setConnectionState(int state) {
        connectionState = state;
        // Iterates over a copy so that a connector can unbind, and leave the list, from inside
        // update().
        for (VPNConnector connector : new ArrayList<>(connectors))
            connector.update();
    }

    public int getConnectionState() {
        return connectionState;
    }

    public Tunnel getStats() {
        return connectionState == 5 ? tunnel : null;
    }

    public void stopVPN() {
        if (connectionState != 6) {
            // Set to 6 before closing, so the tunnel's own onClosed report is ignored.
            setConnectionState(6);
            tunnel.close();
        }
    }

    public static String formatElapsedTime(long start) {
        long seconds = (System.currentTimeMillis() - start) / 1000;
        // 3725 seconds elapsed gives "01:02:05".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String humanReadableByteCount(long bytes, boolean mbit) {
        return OpenVPNService.humanReadableByteCount(bytes, mbit, null);
    }
}
