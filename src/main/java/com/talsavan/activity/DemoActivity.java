/*
 * Logs a user in with a PIN, then starts either an OpenVPN or an OpenConnect tunnel to the server
 * they chose. The login response is decoded and stored in UserDefaults, and the server list screen
 * is opened with request code 402; its result either starts or stops the VPN. Status comes back on
 * two paths: VpnStatus state and byte-count listeners serve OpenVPN, and a VPNConnector update
 * callback serves OpenConnect. Each path runs on the UI thread and switches between the login,
 * connected and loading panels. Static flags on Application (isAuthenticated, isConnected,
 * isOpenConnect, isStopAll, isConnectAttempted) are shared by both paths and decide which one
 * reacts. mConn is built in onResume and used in onPause, so those two calls must stay paired.
 */
package com.talsavan.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.openconnect.VpnProfile;
import app.openconnect.core.VPNConnector;
import app.utils.Connectivity;
import app.utils.UserDefaults;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.talsavan.Application;
import com.talsavan.model.Server;
import com.talsavan.pro.R;
import com.talsavan.requestHandler.ApiUtils;
import com.talsavan.service.OpenVpnService;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets OpenVPN state and traffic callbacks through VpnStatus. The listeners are registered in
 * onResume and removed in onPause, and they return early while an OpenConnect session is active.
 */
public class DemoActivity extends AppCompatActivity implements VpnStatus.ByteCountListener, VpnStatus.StateListener {

    private ImageView ivVision;
    private AppCompatEditText etPin;
    private TextView tvStatus, currentVpn, newStatusTv, tvSessionTime, tvDownVolume, tvUpVolume, tvTotalTime, tvRemainingDays;
    /**
     * Holds the servers parsed from the stored list. parseServerArray appends to this field, so
     * startVpn swaps in a fresh list before each parse to avoid duplicates. getServerName and the
     * disconnect retry logic index into it with the saved position.
     */
    private ArrayList<Server> allServers = new ArrayList<>();
    private LinearLayout loginViewDisconnected, bottomViewConnected, loadingLl;
    private RelativeLayout middleViewConnected;
    /**
     * Binder interface to OpenVPNService. It is non-null only while the bind from onResume is
     * connected, and stopVpn checks for null before using it.
     */
    private IOpenVPNServiceInternal mService;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Turns the raw binder into the AIDL interface so stopVpn can call stopVPN on the
            // service.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared when the service goes away, so stopVpn skips the remote call instead of
            // using a dead binder.
            mService = null;
        }
    };

    /**
     * Device identifier sent with every login. It comes from udid.txt, from UserDefaults, from
     * ANDROID_ID, or as a last resort from UniqueDeviceId, in that order of preference.
     */
    private String UDID;
    /**
     * Last text written by setStatusText or setNewStatusText. setNewStatusText compares against it
     * to spot the first switch to the connected text.
     */
    private String newMessage = "";
    /**
     * OpenConnect connector, rebuilt on every onResume and unbound in onPause. Its service field
     * is read by handleUpdate, updateOpenConnectUI and stopVpn, and may be null before the
     * connector binds.
     */
    private VPNConnector mConn;
    /**
     * Runs after a successful login. It resets the saved server position to -1, marks the session
     * authenticated and opens the server list for request 402. A position of -1 also keeps the
     * OpenConnect disconnect handler from auto-advancing, because it checks that val - 1 is not
     * -1.
     */
    private void RedirectToVpnList()
    {
        new UserDefaults(DemoActivity.this).setSelectedServerPosition(-1);
        Application.isAuthenticated=true;
        callVPNActivity();
        loginViewDisconnected.setVisibility(View.GONE);
    }

    /**
     * Looks up every view this activity uses. It must run after setContentView, or findViewById
     * returns null and later setText calls throw.
     */
    private void init() {
        ivVision      = findViewById(R.id.iv_vision);
        etPin                   = findViewById(R.id.et_pin);
        tvStatus                = findViewById(R.id.tv_status);
        currentVpn              = findViewById(R.id.current_vpn);
        newStatusTv             = findViewById(R.id.new_tv_status);
        tvSessionTime           = findViewById(R.id.tv_session_time);
        tvDownVolume            = findViewById(R.id.tv_down_vol);
        tvUpVolume              = findViewById(R.id.tv_up_vol);
        tvTotalTime             = findViewById(R.id.tv_total_time);
        tvRemainingDays         = findViewById(R.id.tv_remaining_days);
        loginViewDisconnected   = findViewById(R.id.login_view_disconnected);
        middleViewConnected     = findViewById(R.id.connection_view_connected);
        bottomViewConnected     = findViewById(R.id.bottom_view_connected);
        loadingLl               = findViewById(R.id.loading);
        TextView version=findViewById(R.id.version);

        version.setText("1.1.0");
    }
    /**
     * Builds a five-digit string from each Build field's length modulo 10. For example, lengths 7,
     * 6, 9, 12 and 11 give "76921". That string's hash becomes the UUID's high 64 bits and the
     * key's hash the low 64 bits, so the same device and key always give the same id.
     */
    public static String UniqueDeviceId(String key) {
        String m_szDevIDShort = String.valueOf(Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.PRODUCT.length() % 10);
        try {
            // key.hashCode() throws on a null key, which sends control to the catch branch with a
            // fixed low half.
            return new UUID(m_szDevIDShort.hashCode(), key.hashCode()).toString();
        } catch (Exception e) {
            return new UUID(m_szDevIDShort.hashCode(), -905839116).toString();
        }
    }
    /**
     * Request code 402 is the one onActivityResult reacts to. A result of RESULT_OK starts the VPN
     * and a result of 1 stops it.
     */
    private void callVPNActivity() {
        Intent intent = new Intent(DemoActivity.this, VPNListActivity.class);
        startActivityForResult(intent, 402);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    /**
     * Fills the PIN box and UDID. When no user name is stored, it asks for storage permission. On
     * grant it reads cred.txt and udid.txt; on denial it falls back to UserDefaults, where the
     * stored name is empty in this branch. When a name is already stored it uses the stored values
     * directly.
     */
    private void getSavedUsername() {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        if (userDefaults.getUserName().isEmpty()) {
            Permissions.check(DemoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    String username = readFile();
                    UDID = readFileForUDID();
                    if (username != null && !username.isEmpty()) {
                        username = username.replace("/n", "");
                        // Only the first "~~"-separated field is used as the PIN. A file holding
                        // "1234~~x\n" puts "1234" in the box.
                        String udidUserPIN[] = username.split("~~");
                        etPin.setText(udidUserPIN[0]);
                    }
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    etPin.setText(userDefaults.getUserName());
                    // UDID may end up empty here, in which case fetchUserInfo later generates one.
                    UDID = userDefaults.getUdid() ;

                }
            });
        } else {
            etPin.setText(userDefaults.getUserName());
            UDID = userDefaults.getUdid();

        }

    }
    /**
     * Returns the ipName at the saved position. Any exception, such as a position of -1 or an
     * empty list throwing IndexOutOfBoundsException, yields "--" instead.
     */
    private String getServerName() {
        try {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            return allServers.get(userDefaults.getSelectedServerPosition()).ipName;
        } catch (Exception e) {
            return "--";
        }

    }
    /**
     * Fetches the bundle from the stored list URL and saves the ip_bundle array as JSON text. An
     * absent or empty array, or unparseable JSON, saves an empty string, so the stored bundle is
     * always overwritten.
     */
    private void getVpnList() {

        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        String URL = userDefaults.getVpnListUrl();
        String tag = "1";

        ApiUtils.getAPIService().getVpnList(URL, tag).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull String response) {
                        Log.d("IT_SAMPLE VPN", response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray;
                            // optJSONArray returns null rather than throwing when the key is
                            // missing or is not an array.
                            if ((jsonArray = jsonObject.optJSONArray("ip_bundle")) != null && jsonArray.length() > 0)
                                userDefaults.setBundle(jsonArray.toString());
                            else
                                userDefaults.setBundle("");
                            userDefaults.save();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            userDefaults.setBundle("");
                            userDefaults.save();
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        setStatusText("Could not connect to server");

                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
    /**
     * Clears the authenticated and stop-all flags first, so a stale stop request cannot block the
     * auto-retry in updateOpenConnectUI. The PIN is passed as both tag and pass, with a fixed
     * suffix added to pass. The reply's "data" field is base64-decoded into a second JSON object,
     * which carries the real result.
     */
    private void login(String url, String tag, String pass, String UDID) {
        Application.isAuthenticated = false;
        Application.isStopAll = false;
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        ApiUtils.getAPIService().login(url, tag, pass + "-44991221", UDID,"base64").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull String response) {
                        Log.d("IT_SAMPLE", response);
                        if (response != null && !response.equalsIgnoreCase("")) {

                            try {
                               JSONObject jsonObject = new JSONObject(response);
                                String encoded =jsonObject.getString("data");
                                // The first two characters of "data" are dropped before decoding.
                                // For example, a 10-character value decodes only its last 8.
                                byte[] valueDecoded= Base64.decode(encoded.substring(2,encoded.length()), Base64.DEFAULT);
                                String data=new String(valueDecoded, "UTF-8");
                                jsonObject = new JSONObject(data);

                                String response_code = jsonObject.getString("response_code");

                                // Code "1" is success. If ip_bundle turns out empty in this
                                // branch, nothing is saved and no message is shown, so the user
                                // stays on the login panel.
                                if (response_code.equals("1")) {

                                    String server_ip = jsonObject.getString("server_ip");
                                    String server_ip_du = jsonObject.getString("server_ip_du");
                                    String expire_in_days = jsonObject.getString("expire_in_days");
                                    JSONArray jsonArray = jsonObject.getJSONArray("ip_bundle");
                                    String validity_date = jsonObject.getString("validity_date");
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        // The PIN (tag) is stored as both user name and password.
                                        // startOpenVpn later copies these into the OpenVPN profile
                                        // credentials.
                                        userDefaults.setUserName(tag);
                                        userDefaults.setPassword(tag);
                                        userDefaults.setServerList(jsonArray.toString());
                                        userDefaults.setServer(server_ip);
                                        userDefaults.setDuServer(server_ip_du);
                                        userDefaults.setRemainingDays(expire_in_days);
                                        userDefaults.setValidity(validity_date);
                                        userDefaults.setLoggedIn(true);
                                        userDefaults.setSelectedServerPosition(-1);
                                        userDefaults.save();
                                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // Credentials are written to external storage only if
                                        // permission is already held. No prompt is raised here.
                                        if (Application.hasPermissions(getApplicationContext(), permissions)) {
                                            Application.getInstance().writeToSDFile(tag, pass);
                                        }
                                        RedirectToVpnList();
                                    }
                                } else {
                                    // Any other code logs the user out and shows the server's
                                    // "message" text. If that key is missing, the JSONException
                                    // ends up in the catch below.
                                    userDefaults.setLoggedIn(false);
                                    userDefaults.save();
                                    String message = jsonObject.getString("message");
                                    setStatusText(message);
                                    Log.e("Login : ", message);
                                }

                            } catch (Exception e) {
                                // Any parse or decode failure shows the exception's message in the
                                // status line.
                                setStatusText(e.getLocalizedMessage());
                                Log.e("Login : ", e.getLocalizedMessage());

                            }
                        } else {
                            setStatusText("Could not connect to server");
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        setStatusText("Could not connect to server");
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
    /**
     * Accepts two formats: a JSON array of server objects, detected by the "[{" substring, or a
     * comma-separated IP list. It appends to allServers and returns that same list. In JSON mode,
     * a missing key throws and ends parsing, keeping the servers added before it.
     */
    private ArrayList<Server> parseServerArray(String bundle) {
        if (bundle.contains("[{")) { /*if contains array of object*/
            try {
                JSONArray jsonArray = new JSONArray(bundle);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    if (object != null) {
                        String ip = object.getString("ip");
                        String bundleName = object.getString("bundleName");
                        String ipName = object.getString("ipName");
                        String note = object.getString("note");
                        String type = object.getString("typeTxt");
                        String priority = object.getString("priority");
                        String config = object.getString("config");
                        // type decides the engine in startVpn: 1 means OpenVPN, and any other
                        // value means OpenConnect.
                        int serverType = object.getInt("type");
                        Server server = new Server();
                        server.ip = ip;
                        server.bundleName = bundleName;
                        server.ipName = ipName;
                        server.note = note;
                        server.typeTxt = type;
                        server.priority = priority;
                        server.type = serverType;
                        server.config = config;
                        allServers.add(server);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            String[] ips = bundle.split(",");
            for (int index = 0; index < ips.length; index++) {
                Server server = new Server();
                server.ip = ips[index];
                server.bundleName = "Server " + index;
                server.ipName = "Server " + index;
                server.note = "";
                server.typeTxt = "";
                server.priority = "";
                server.type = 0;
                server.config = "";
                allServers.add(server);
            }
        }
        return allServers;
    }
    /**
     * Reads cred.txt under the app-named folder in internal storage. It returns null when the
     * folder or file is missing. Each line is followed by '\n', and an IOException returns
     * whatever was read before the failure.
     */
    private String readFile() {
        File path = new File(getFilesDir().getAbsolutePath() + "/"
                + getString(R.string.app));
        if (!path.exists())
            return null;

        File file = new File(path, "cred.txt");
        if (!file.exists())
            return null;
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }
    /**
     * Same reading logic as readFile, but the folder is under external storage, the file is
     * udid.txt and the result is trimmed. Trimming removes the trailing '\n' so the id can be sent
     * as is.
     */
    private String readFileForUDID() {
        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + getString(R.string.app));
        if (!path.exists())
            return null;

        File file = new File(path, "udid.txt");
        if (!file.exists())
            return null;
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString().trim();
    }
    /**
     * Always hides the loading panel, then shows either the connected panels or the login panel.
     * The connected case also refreshes the remaining-days and expiry labels.
     */
    private void setConnectedView(boolean isConnected) {
        loadingLl.setVisibility(View.GONE);
        if (isConnected) {
            loginViewDisconnected.setVisibility(View.GONE);
            middleViewConnected.setVisibility(View.VISIBLE);
            bottomViewConnected.setVisibility(View.VISIBLE);
            setUsageView();

        } else {
            middleViewConnected.setVisibility(View.GONE);
            loginViewDisconnected.setVisibility(View.VISIBLE);
            bottomViewConnected.setVisibility(View.GONE);

        }
    }
    /**
     * Used only on the OpenConnect path. Unlike the one-argument form, a disconnected state shows
     * the login panel only when not authenticated or after a user stop. Level 6 while
     * authenticated shows a toast instead, and other levels leave the panels and the loading view
     * untouched, so the loading view stays up while connecting.
     */
    private void setConnectedView(boolean isConnected,boolean isAuthenticated,int level) {
        ApiUtils.showLog("BALENO : ", "setConnectedView " + isConnected+": "+Application.isAuthenticated+"__"+isAuthenticated);
        if (isConnected) {
            loginViewDisconnected.setVisibility(View.GONE);
            loadingLl.setVisibility(View.GONE);
            middleViewConnected.setVisibility(View.VISIBLE);
            bottomViewConnected.setVisibility(View.VISIBLE);
            setUsageView();

        } else {
            if (!isAuthenticated || Application.isStopAll) {
                middleViewConnected.setVisibility(View.GONE);
                loginViewDisconnected.setVisibility(View.VISIBLE);
                bottomViewConnected.setVisibility(View.GONE);
            }else if(level == 6)
            {
                setNewStatusText("");
                Toast.makeText(this, "Select different server..", Toast.LENGTH_SHORT).show();
            }


        }
    }
    private void setNewStatusText(String text) {

        // Clearing is scheduled only when the text first changes to the connected string. The new
        // text is still set at once below, so it shows for about 300 ms before being blanked.
        if (!text.equalsIgnoreCase(newMessage) && text.equalsIgnoreCase(getString(R.string.connected))) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    newStatusTv.setText("");
                }
            }, 300);
        }
        try {
            newStatusTv.setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        newMessage = text;
    }
    private void setServerName() {
        currentVpn.setText(getServerName());
    }
    private void setStatusText(String text) {
        // Also updates newMessage, so a following setNewStatusText call with the same text does
        // not count as a change.
        newMessage = text;
        try {
            tvStatus.setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Both values are the ones saved by login. Any failure is only logged, so the labels keep
     * their old text.
     */
    private void setUsageView() {
        final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        try {
            tvRemainingDays.setText("Remaining Days : " + userDefaults.getRemainingDays());
            tvTotalTime.setText("Expiry : " + userDefaults.getValidity());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Hands the OpenConnect profile to GrantPermissionsActivity through its UUID, stored under the
     * package name plus ".UUID".
     */
    private void startOpenConnectVpn(VpnProfile profile)
    {
        Intent intent=new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName()+".UUID",profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }
    /**
     * Shows traffic only while VpnStatus reports an active VPN and the app's connected flag is
     * set. Otherwise it falls back to the login view. The session time comes from OpenVPNService's
     * static connect time.
     */
    private void updateByteCountUi(long in, long out)
    {
        if (VpnStatus.isVPNActive() && Application.isConnected) {
            try {
                setConnectedView(true);
                tvSessionTime.setText(OpenVpnService.formatElapsedTime(OpenVPNService.mConnecttime));
                tvDownVolume.setText(OpenVPNService.humanReadableByteCount(in, false, getResources()));
                tvUpVolume.setText(OpenVPNService.humanReadableByteCount(out, false, getResources()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                setConnectedView(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Maps OpenConnect connection-state numbers to UI changes. Levels 1, 3, 4, 5 and 6 are handled
     * and any other level is ignored. It does nothing unless the current session uses OpenConnect
     * and the connector has a service.
     */
    private void updateOpenConnectUI(OpenVpnService service)
    {
        if(!Application.isOpenConnect)
            return;
        if(mConn!=null && mConn.service!=null)
        {
            int level=mConn.service.getConnectionState();
            ApiUtils.showLog("BALENO : ", "updateOpenConnectUI " + level);

            switch (level)
            {
                case 1:
                    Application.isConnected =false;
                    setStatusText(getString(R.string.authenticating));

                    try {
                        setConnectedView(false,Application.isAuthenticated,level);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Level 3 marks the session authenticated, so a later level-6 disconnect keeps the
                // login panel hidden and shows the toast instead.
                case 3:
                    Application.isConnected =false;
                    Application.isAuthenticated =true;
                    setStatusText(getString(R.string.authenticated));

                    try {
                        setConnectedView(false,Application.isAuthenticated,level);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    Application.isConnected =false;
                    setStatusText(getString(R.string.connecting));
                    setNewStatusText(getString(R.string.connecting)+" "+getServerName());
                    try {
                        setConnectedView(false,Application.isAuthenticated,level);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    /*CONNECTED*/
                    setStatusText(getString(R.string.connected));
                    setNewStatusText("");
                    setServerName();
                    try {
                        setConnectedView(true,true,level);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Set after the view update, so the flag changes only once the connected
                    // panels are shown.
                    Application.isConnected = true;
                    break;
                case 6:
                    /*Disconnected*/
                    Application.isConnected = false;
                    Application.isConnectAttempted = false;

                    try {
                        setNewStatusText("");
                        setConnectedView(false, Application.isAuthenticated,level);
                        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                        // Tries the next server. With 3 servers and a saved position of 0, val is
                        // 1 and 3 > 1, so position 1 is saved and started. At position 2, val is 3
                        // and the list is exhausted. At position -1, val - 1 is -1 and no retry
                        // happens.
                        int val = userDefaults.getSelectedServerPosition() + 1;
                        ApiUtils.showLog("BALENO : ", "val : " + (val - 1));
                        if (allServers.size() > val && !Application.isStopAll && (val - 1) != -1) {
                            ApiUtils.showLog("BALENOO : ", "Disconnected Slected Position Changed");
                            userDefaults.setSelectedServerPosition(val);
                            userDefaults.save();
                            startVpn();
                        } else {
                            // Reached when the list is used up, the user stopped, or no server was
                            // chosen. It clears isStopAll so the next session can auto-retry
                            // again.
                            Application.isStopAll = false;
                            setStatusText(getString(R.string.demo_status));
                            setConnectedView(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }

        }
    }
    /**
     * Reads VpnStatus.mLastLevel rather than the level passed to updateState. Each known OpenVPN
     * level sets a status string and the matching view. Levels not listed here leave the UI
     * unchanged.
     */
    private void updateStateUi() {
        Log.e("BALENO : ", "updateState " + VpnStatus.mLastLevel);
        if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_AUTH_FAILED) {
            Application.isConnected = false;
            setStatusText(getString(R.string.auth_failed));
            try {
                setConnectedView(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED) {
            setStatusText(getString(R.string.connected));
            try {
                setConnectedView(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Application.isConnected = true;
        }
        if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
            setStatusText(getString(R.string.no_reply_yet));
            try {
                setConnectedView(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
            setStatusText(getString(R.string.got_reply));
            try {
                setConnectedView(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NONETWORK) {
            setStatusText(getString(R.string.no_network));
            try {
                setConnectedView(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Not-connected resets both connection flags, so byte-count updates and the next attempt
        // start from a clean state.
        if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED) {
            setStatusText(getString(R.string.demo_status));
            Application.isConnected = false;
            Application.isConnectAttempted = false;
            try {
                setConnectedView(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_VPNPAUSED) {
            setStatusText(getString(R.string.vpn_paused));
            try {
                setConnectedView(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_START) {
            setStatusText(getString(R.string.connecting));
            try {
                setConnectedView(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Starts LaunchVPN with the profile's UUID under the shortcut extra key that LaunchVPN reads
     * to pick the profile.
     */
    void launchOpenVpnProfile(de.blinkt.openvpn.VpnProfile vp) {
        Intent intent = new Intent(getApplicationContext(), LaunchVPN.class);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vp.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Needs network connectivity, otherwise it only sets a status message. It re-parses the stored
     * server list into a fresh list, and a saved position at or past the end is reset to 0 and
     * saved. isOpenConnect is set before the engine starts, because both the VpnStatus callbacks
     * and the connector updates check it to decide who handles state.
     */
    void startVpn() {
        if (Connectivity.isConnected(getApplicationContext())) {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            allServers = new ArrayList<>();
            allServers = parseServerArray(userDefaults.getServerList());
            int position = userDefaults.getSelectedServerPosition();
            if (position >= allServers.size())
                position = 0;
            userDefaults.setSelectedServerPosition(position);
            userDefaults.save();
            Server server = allServers.get(position);

            Application.isConnectAttempted = true;
            Log.e("BALENOO : ", "startVPN: P: " + position + "  _  " + server.bundleName + " : " + server.ipName);
            if (server.type == 1)
            {
                Application.isOpenConnect=false;
                startOpenVpn(server);
            }
            else
                {
                    Application.isOpenConnect=true;
                    startAnyConnect(server.ip);
                }
        } else
            setStatusText("Please check your internet connection");
    }
    /**
     * Sets isStopAll first, so the disconnect that follows neither auto-advances to another server
     * nor shows the toast. It then stops OpenConnect through the connector and, when active,
     * OpenVPN through the bound service.
     */
    void stopVpn() {
        Application.isStopAll = true;
        Log.e("VPN : ", "Stopping");
        if(mConn!=null && mConn.service!=null)
            mConn.service.stopVPN();
        if (VpnStatus.isVPNActive()) {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            if (mService != null) {
                try {
                    mService.stopVPN(false);
                } catch (RemoteException e) {
                    // A failed remote call is only logged through VpnStatus, and the activity's
                    // flags stay as they were.
                    VpnStatus.logException(e);
                }
            }
        }
    }

    /**
     * Fills the OpenConnect traffic view. handleUpdate calls it only at state 5. It needs both the
     * connected flag and valid connector stats, otherwise it shows the login view. Upload and
     * download use different last arguments to humanReadableByteCount.
     */
    void updateStats(OpenVpnService service)
    {
            if (Application.isConnected && mConn.statsValid) {

                try {
                    setConnectedView(true);
                    tvSessionTime.setText(OpenVpnService.formatElapsedTime(service.startTime.getTime()));
                    tvUpVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
                    tvDownVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    setConnectedView(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
    }

    /**
     * Wraps the base context so ViewPump can intercept view inflation for this activity.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        ApiUtils.showLog("BALENO : ", "resultCode :" + resultCode + " P: " + new UserDefaults(getApplicationContext()).getSelectedServerPosition());

        // Loading stays visible until a state update calls a setConnectedView that hides it.
        if (requestCode == 402 && resultCode == RESULT_OK) {
            loadingLl.setVisibility(View.VISIBLE);
            startVpn();
        } else if (requestCode == 402 && resultCode == 1) {
            stopVpn();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * The layout and init must come before getSavedUsername, because it writes into etPin.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        init();
        getSavedUsername();
    }

    /**
     * Undoes everything onResume set up. It relies on onResume having run so that mConn is not
     * null.
     */
    @Override
    protected void onPause() {
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
        VpnStatus.removeStateListener(DemoActivity.this);
        VpnStatus.removeByteCountListener(DemoActivity.this);
        unbindService(mConnection);
    }

    /**
     * A new VPNConnector is built on each resume. Its updates are moved to the UI thread before
     * touching views. Binding OpenVPNService with the START_SERVICE action fills mService through
     * mConnection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mConn = new VPNConnector(this, true){

          private void handleUpdate(final OpenVpnService service)
           {
               if(Application.isOpenConnect)
               {
                // 5 is the connected level, the same one updateOpenConnectUI treats as connected,
                // so traffic stats are shown only then.
                if(mConn.service.getConnectionState() ==5)
                   {
                    updateStats(service);

                   }
               }
               updateOpenConnectUI(service);
           }
            @Override
            public void onUpdate(final OpenVpnService service)
            {
                runOnUiThread(()->handleUpdate(service));
            }
        };

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
    }
    /**
     * Required by a listener interface; this activity takes no action on it.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * Toggles between masked and plain PIN text. The icon shows which mode is now active.
     */
    public void showHidePassword(View view) {
        if (etPin.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
            ivVision.setImageResource(R.drawable.ic_vision_on);
            //Show Password
            etPin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        } else {
           ivVision.setImageResource(R.drawable.ic_vision_off);
          //Hide Password
            etPin.setTransformationMethod(PasswordTransformationMethod.getInstance());

        }
    }
    /**
     * An empty or whitespace-only PIN shows a toast. A PIN with no network only sets a status
     * message.
     */
    public void connectVPN(View view) {
        if (!etPin.getText().toString().trim().isEmpty()) {
            if (Connectivity.isConnected(getApplicationContext()))
                fetchUserInfo();

            else setStatusText("Please check your internet");
        }
        else Toast.makeText(getApplicationContext(), "Enter PIN", Toast.LENGTH_SHORT).show();

    }
    /**
     * Opens the server list with request 402, like callVPNActivity, but without resetting the
     * saved position or touching the flags.
     */
    public void onChangeVPN(View view) {
        Intent intent = new Intent(DemoActivity.this, VPNListActivity.class);
        startActivityForResult(intent, 402);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void stopVPN(View view) {
        stopVpn();
    }
    /**
     * Makes sure a UDID exists and is saved, then logs in with the trimmed PIN. A new id comes
     * from ANDROID_ID, or from UniqueDeviceId keyed on the app name when that is null. The login
     * runs whether storage permission is granted or denied. Only a grant also writes the id to a
     * file in the background.
     */
    void fetchUserInfo() {
        setStatusText("Getting User Info");
        final String pin = etPin.getText().toString().trim();
        if (UDID != null && UDID.length() != 0) {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setUdid(UDID);
            userDefaults.save();
            login(userDefaults.getConfigURL(), pin, pin, UDID);
        } else {
            UDID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if(UDID==null)
                UDID=UniqueDeviceId(getString(R.string.app));
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setUdid(UDID);
            userDefaults.save();
            Permissions.check(DemoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    // The file write runs on a background thread and is not awaited, so the login
                    // request starts right away.
                    Application.getInstance().runInBackground(()->writeUdidToSdFile());
                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    login(userDefaults.getConfigURL(), pin, pin, UDID);
                }
                private void writeUdidToSdFile()
                {
                    Application.getInstance().writeUDIDToSDFile(UDID);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    login(userDefaults.getConfigURL(), pin, pin, UDID);
                }
            });
        }
    }

    /**
     * Skipped during OpenConnect sessions, which get their stats from the connector instead. The
     * update is posted to the UI thread because it touches views.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut)
    {
        if(Application.isOpenConnect)
            return;
        runOnUiThread(()->updateByteCountUi(in,out));

    }

    /**
     * The arguments are ignored, because updateStateUi reads the level from VpnStatus itself.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        Log.e("BALENO : ", "updateState");
        if(Application.isOpenConnect)
            return;
        runOnUiThread(()->updateStateUi());
    }



    /**
     * Saves the target IP as the AnyConnect server setting, then reuses the first existing
     * OpenConnect profile. A profile is created with a fixed host argument only when none exist.
     */
    void startAnyConnect(String ip)
    {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        userDefaults.setAnyConnectServer(ip);
        userDefaults.save();
        VpnProfile profile;

        if(app.openconnect.core.ProfileManager.getProfiles().size() > 0)
            profile = app.openconnect.core.ProfileManager.getProfiles().iterator().next();
        else
            profile= app.openconnect.core.ProfileManager.create("1.1.1.1");


        startOpenConnectVpn(profile);
    }
    /**
     * Replaces any earlier profile named "zem-vpn", so only one profile for this app exists. It
     * decodes the server's base64 config, fills in the address, parses it and saves the result,
     * then launches it. Any failure shows the error text and returns to the disconnected view.
     */
    void startOpenVpn(Server server)
    {
        try {

            ProfileManager vpnManager = ProfileManager.getInstance(DemoActivity.this);
            de.blinkt.openvpn.VpnProfile vprofile = vpnManager.getProfileByName("zem-vpn");
            if (vprofile != null) {
                vpnManager.removeProfile(DemoActivity.this, vprofile);
            }


            byte[] ovpnBytes = Base64.decode(server.config, Base64.DEFAULT);
            String ovpnString = new String(ovpnBytes, "UTF-8");

            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setOpenvpnServer(server.ip);
            userDefaults.save();

            ovpnString = ovpnString.replace("remoteIP", server.ip.contains(":") ? server.ip.replace(":", " ") : server.ip);
            StringReader sr = new StringReader(ovpnString);
            BufferedReader br = new BufferedReader(sr);

            ConfigParser cp = new ConfigParser();
            cp.parseConfig(br);
            de.blinkt.openvpn.VpnProfile profile = cp.convertProfile();
            profile.mName = "zem-vpn";
            // These credentials are the PIN stored twice by login.
            profile.mUsername = userDefaults.getUserName();
            profile.mPassword = userDefaults.getPassword();

            vpnManager.addProfile(profile);
            vpnManager.saveProfile(this, profile);
            // The profile and the profile list are both saved before launching, so LaunchVPN can
            // find the profile by its UUID.
            vpnManager.saveProfileList(this);

            launchOpenVpnProfile(profile);
        }catch (Exception ex) {
            ex.printStackTrace();
            setStatusText(ex.getLocalizedMessage());
            setConnectedView(false);
        }

    }
}
