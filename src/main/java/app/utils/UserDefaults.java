/*
 * Wraps one private preferences file, "user_defaults", holding sign-in details, the server list
 * and the chosen server. Setters only stage values in one shared editor, and the getters don't see
 * them until save() commits, so callers set several values and then call save() once. String
 * getters give "" for a missing key, the server position gives -1, and the two URL getters fall
 * back to string resources.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsavan.pro.R;

public class UserDefaults {

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Made once in the constructor and reused by every setter, so values staged by different
     * setters pile up until the next save().
     */
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("user_defaults", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * A missing key reads as "", never null, so callers can split or parse the result without a
     * null check.
     */
    private String get(String key) {
        return preferences.getString(key, "");
    }

    public String getUserName() { return get("user_name"); }

    public void setUserName(String userName) { editor.putString("user_name", userName); }

    public String getPassword() { return get("password"); }

    public void setPassword(String password) { editor.putString("password", password); }

    public String getUdid() { return get("udid"); }

    public void setUdid(String udid) { editor.putString("udid", udid); }

    public String getServerList() { return get("server_list"); }

    public void setServerList(String serverList) { editor.putString("server_list", serverList); }

    public void setServer(String server) { editor.putString("server", server); }

    public void setDuServer(String server) { editor.putString("du_server", server); }

    public String getRemainingDays() { return get("remaining_days"); }

    public void setRemainingDays(String days) { editor.putString("remaining_days", days); }

    public String getValidity() { return get("validity"); }

    public void setValidity(String validity) { editor.putString("validity", validity); }

    public void setLoggedIn(boolean loggedIn) { editor.putBoolean("logged_in", loggedIn); }

    /**
     * -1 until a position is saved; VPNListActivity stores the clicked row index here.
     */
    public int getSelectedServerPosition() { return preferences.getInt("selected_server_position", -1); }

    public void setSelectedServerPosition(int position) { editor.putInt("selected_server_position", position); }

    public void setBundle(String bundle) { editor.putString("bundle", bundle); }

    public String getAnyConnectServer() { return get("any_connect_server"); }

    public void setAnyConnectServer(String server) { editor.putString("any_connect_server", server); }

    public void setOpenvpnServer(String server) { editor.putString("openvpn_server", server); }

    /**
     * A config_url written into this same file overrides the resource value; the tests rely on
     * this to point sign-in at a local server.
     */
    public String getConfigURL() { return preferences.getString("config_url", context.getString(R.string.config_url)); }

    public String getVpnListUrl() { return preferences.getString("vpn_list_url", context.getString(R.string.vpn_list_url)); }

    public void save() {
        // commit writes synchronously and returns whether it worked; that result is ignored here.
        editor.commit();
    }
}
