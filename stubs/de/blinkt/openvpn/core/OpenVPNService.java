/* Stand-in for ics-openvpn (de.blinkt.openvpn), which no registry here serves: only the members this app calls. */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import java.util.Locale;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import tunnel.Tunnel;

/**
 * Extends plain Service in this stub, unlike ics-openvpn, whose OpenVPNService is a VpnService, so
 * no VPN interface is set up here.
 */
public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static long mConnecttime;
    private volatile Tunnel tunnel;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            if (tunnel != null)
                tunnel.close();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent.getStringExtra(LaunchVPN.EXTRA_KEY);
        VpnProfile profile = ProfileManager.get(this, uuid);
        ProfileManager.preferences(this).edit().putString("lastConnectedProfile", uuid).apply();
        if (tunnel != null)
            tunnel.close();
        VpnStatus.updateStateString("START", "", ConnectionStatus.LEVEL_START);
        tunnel = new Tunnel(profile.mServerName, Integer.parseInt(profile.mServerPort)) {
            @Override
            protected void onConnected() {
                mConnecttime = System.currentTimeMillis();
                VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
            }

            @Override
            protected void onBytes() {
                VpnStatus.updateByteCount(rxBytes, txBytes);
            }

            @Override
            protected void onClosed() {
                if (tunnel == this)
                    VpnStatus.updateStateString("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        };
        tunnel.start();
        return START_NOT_STICKY;
    }

    /**
     * The res argument is ignored in this stub, which formats with fixed English unit suffixes,
     * where ics-openvpn takes its unit strings from res.
     */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        if (speed)
            bytes *= 8;
        int unit = speed ? 1000 : 1024;
        String suffix = speed ? "bit/s" : "B";
        if (bytes < unit)
            return bytes + " " + suffix;
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return String.format(Locale.US, "%.1f %c%s", bytes / Math.pow(unit, exp), "kMGTPE".charAt(exp - 1), suffix);
    }
}
