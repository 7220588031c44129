/* Stand-in for ics-openvpn (de.blinkt.openvpn), which no registry here serves: only the members this app calls. */
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static long lastIn, lastOut;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
        // Duplicates are added again in this stub, unlike ics-openvpn, and the new listener hears
        // only the last level, with empty strings and no resource id.
        listener.updateState("", "", 0, mLastLevel);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && mLastLevel != ConnectionStatus.LEVEL_AUTH_FAILED
                && mLastLevel != ConnectionStatus.LEVEL_NONETWORK;
    }

    public static void logException(Exception e) {
        Log.e("VpnStatus", e.toString(), e);
    }

    public static void updateStateString(String state, String message, ConnectionStatus level) {
        mLastLevel = level;
        for (StateListener listener : stateListeners)
            listener.updateState(state, message, 0, level);
    }

    public static synchronized void updateByteCount(long in, long out) {
        for (ByteCountListener listener : byteCountListeners)
            listener.updateByteCount(in, out, in - lastIn, out - lastOut);
        lastIn = in;
        lastOut = out;
    }
}
