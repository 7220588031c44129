/* Stand-in for ics-openvpn (de.blinkt.openvpn), which no registry here serves: only the members this app calls. */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {

    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {

        /**
         * Casts the binder directly, where the AIDL-generated asInterface gives null for null and
         * wraps a remote binder in a proxy.
         */
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            return (IOpenVPNServiceInternal) binder;
        }
    }
}
