/* Stand-in for the openconnect library (app.openconnect), which no registry here serves: only the members this app calls. */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.talsavan.service.OpenVpnService;

import tunnel.Tunnel;

public abstract class VPNConnector {

    public OpenVpnService service;
    public boolean statsValid;
    public Tunnel newStats;
    private final Context context;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.connectors.add(VPNConnector.this);
            // Unlike the library's connector, which also polls stats every second, this stub
            // updates only on bind and on state changes.
            if (service.getConnectionState() != 6)
                update();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void update() {
        newStats = service.getStats();
        statsValid = newStats != null;
        onUpdate(service);
    }

    public void stopActiveDialog() {
        // the stand-in's service asks nothing of the user, so it has no dialog open
    }

    public void unbind() {
        if (service != null)
            service.connectors.remove(this);
        context.unbindService(connection);
    }

    public abstract void onUpdate(OpenVpnService service);
}
