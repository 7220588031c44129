/*
 * Drives DemoActivity end to end under Robolectric, with a local SignInServer answering sign-in
 * and local sockets acting as VPN servers. setUp points config_url at the sign-in server and
 * registers live instances of both VPN services for binding. Each test signs in with a PIN, picks
 * a row in VPNListActivity and hands the result back, while startRequested plays the system's part
 * by launching whatever activities and services the app asked for. waitFor polls while running the
 * main looper, since sign-in and the tunnels work on other threads, and tearDown closes every
 * socket and clears the static Application flags.
 */
package com.talsavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.utils.UserDefaults;

import com.talsavan.Application;
import com.talsavan.pro.R;
import com.talsavan.service.OpenVpnService;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * Synchronized because serve's accept threads add client sockets while the test thread may be
     * closing them.
     */
    private final List<Closeable> sockets = Collections.synchronizedList(new ArrayList<>());
    private SignInServer signIn;
    private OpenVPNService openVpn;
    private OpenVpnService anyConnect;
    private ActivityController<DemoActivity> controller;
    private DemoActivity demo;
    /**
     * The intent that started the latest VPNListActivity; choose hands it back to receiveResult so
     * the demo can match the result to its request.
     */
    private Intent listIntent;

    @Before
    public void setUp() throws IOException {
        signIn = new SignInServer();
        // A null prepare result makes VpnService.prepare report consent as already given, so
        // GrantPermissionsActivity starts the service without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        // Written straight into the file UserDefaults reads, so getConfigURL returns the local
        // server's URL instead of the resource one.
        app.getSharedPreferences("user_defaults", Context.MODE_PRIVATE).edit().putString("config_url", signIn.url()).commit();
        openVpn = Robolectric.buildService(OpenVPNService.class).create().get();
        anyConnect = Robolectric.buildService(OpenVpnService.class).create().get();
        Intent openVpnIntent = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        Intent anyConnectIntent = new Intent(app, OpenVpnService.class);
        // Maps each intent to its live service's binder, so a bindService with an equal intent
        // connects to openVpn or anyConnect, the same objects startRequested later starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(openVpnIntent, openVpnIntent.getComponent(), openVpn.onBind(openVpnIntent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(anyConnectIntent, anyConnectIntent.getComponent(), anyConnect.onBind(anyConnectIntent));
    }

    @After
    public void tearDown() throws IOException {
        // Paused first so the screen stops reacting before its servers go away.
        controller.pause();
        // Closed from an array copy, because accept threads can still be adding to the list.
        for (Closeable socket : sockets.toArray(new Closeable[0]))
            socket.close();
        signIn.stop();
        // Waits until the OpenVPN side reports itself inactive, so a tunnel can't run on into the
        // next test.
        waitFor(() -> !VpnStatus.isVPNActive());
        // These flags are static and would otherwise carry one test's state into the next.
        Application.isAuthenticated = Application.isStopAll = Application.isConnected = Application.isConnectAttempted = Application.isOpenConnect = false;
    }

    private void launch() {
        // Keeps only one DemoActivity resumed; setup() takes the new one through create, start and
        // resume.
        if (controller != null)
            controller.pause();
        controller = Robolectric.buildActivity(DemoActivity.class).setup();
        demo = controller.get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return demo.findViewById(id).getVisibility();
    }

    private void click(Activity activity, String label) {
        ArrayList<View> views = new ArrayList<>();
        // Matches any view whose text contains the label, ignoring case; the first match is
        // clicked, and finding none throws.
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds; each round runs the main looper's pending work, such as
        // posted state reports and UI updates, then sleeps 20 ms so background threads can move
        // on.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Plays Android's part for the VPN: starts the activities and services that the app asked for. */
    private boolean startRequested() {
        // Runs pending main-thread work first so requests posted there get queued.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            try {
                // Each requested activity, such as GrantPermissionsActivity or LaunchVPN, is built
                // from its class name with its own intent and taken to resumed.
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Starts with no extras are skipped; the rest go to anyConnect when addressed to the app's
        // OpenVpnService and to openVpn otherwise.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getExtras() != null)
                (intent.getComponent().getClassName().equals(OpenVpnService.class.getName()) ? anyConnect : openVpn).onStartCommand(intent, 0, 1);
        // Always true, so it can sit inside a waitFor condition ahead of the real check.
        return true;
    }

    private int serve(int bytes) throws IOException {
        // Port 0 picks a free port on loopback, with a backlog of five.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        sockets.add(server);
        new Thread(() -> {
            try {
                // Each client is sent the given number of zero bytes and kept open until tearDown;
                // closing the server makes accept throw, which ends the thread quietly.
                for (Socket client; (client = server.accept()) != null; sockets.add(client))
                    client.getOutputStream().write(new byte[bytes]);
            } catch (IOException closed) {
            }
        }).start();
        return server.getLocalPort();
    }

    private static JSONObject server(String name, int type, int port) throws Exception {
        // The config is a base64 two-line client config and ip points at the local port; type is 1
        // in the OpenVPN tests and 0 in the AnyConnect ones.
        String config = Base64.encodeToString("client\nremote remoteIP\n".getBytes(), Base64.DEFAULT);
        return new JSONObject().put("ip", "127.0.0.1:" + port).put("bundleName", name).put("ipName", name).put("note", "")
                .put("typeTxt", "").put("priority", "1").put("config", config).put("type", type);
    }

    private void typePinAndSignIn(String pin) {
        ((TextView) demo.findViewById(R.id.et_pin)).setText(pin);
        click(demo, demo.getString(R.string.connect));
    }

    private VPNListActivity signIn(JSONObject... servers) {
        // PIN 1234 expires 30 days from today, which is why the remaining days read 30.
        signIn.addAccount("1234", LocalDate.now().plusDays(30), new JSONArray(List.of(servers)));
        launch();
        typePinAndSignIn("1234");
        // Sign-in answers on another thread, so this waits for the started activity, which also
        // takes it off the started-activity queue.
        waitFor(() -> (listIntent = shadowOf(app).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(VPNListActivity.class, listIntent).setup().get();
    }

    private void choose(VPNListActivity list, int position) {
        ListView view = list.findViewById(R.id.list);
        shadowOf(view).performItemClick(position);
        // Hands the list's result to the demo as if it had come back from startActivityForResult.
        shadowOf(demo).receiveResult(listIntent, shadowOf(list).getResultCode(), null);
    }

    private void changeServer(int position) {
        click(demo, demo.getString(R.string.change));
        // The click is expected to start the list at once, so there is no waitFor here.
        listIntent = shadowOf(app).getNextStartedActivity();
        choose(Robolectric.buildActivity(VPNListActivity.class, listIntent).setup().get(), position);
    }

    @Test
    public void launchOpensLoginViewWithSavedPin() {
        UserDefaults userDefaults = new UserDefaults(app);
        userDefaults.setUserName("4321");
        userDefaults.save();
        launch();
        assertEquals(View.VISIBLE, visibility(R.id.login_view_disconnected));
        assertEquals(View.GONE, visibility(R.id.connection_view_connected));
        assertEquals(View.GONE, visibility(R.id.bottom_view_connected));
        assertEquals("1.1.0", text(demo, R.id.version));
        // A saved user name fills the PIN field on launch.
        assertEquals("4321", text(demo, R.id.et_pin));

        userDefaults.setUserName("");
        userDefaults.save();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no saved name, the PIN is expected to come from cred.txt, which here holds
        // 5678~~5678.
        app.writeToSDFile("5678", "5678");
        launch();
        assertEquals("5678", text(demo, R.id.et_pin));
    }

    @Test
    public void visionTogglesPin() {
        launch();
        TextView pin = demo.findViewById(R.id.et_pin);
        ImageView vision = demo.findViewById(R.id.iv_vision);
        vision.performClick();
        // The first click shows the PIN and switches to the vision-on icon; the second hides it
        // again.
        assertEquals(HideReturnsTransformationMethod.getInstance(), pin.getTransformationMethod());
        assertEquals(R.drawable.ic_vision_on, shadowOf(vision.getDrawable()).getCreatedFromResId());
        vision.performClick();
        assertEquals(PasswordTransformationMethod.getInstance(), pin.getTransformationMethod());
        assertEquals(R.drawable.ic_vision_off, shadowOf(vision.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pinSignsInAndOpensServerList() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn(server("Home", 0, 1));
        // Even with storage permission granted, no cred.txt may appear on external storage,
        // because writeToSDFile writes into the app's files folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app) + "/cred.txt").exists());
        assertEquals(VPNListActivity.class.getName(), listIntent.getComponent().getClassName());
        UserDefaults userDefaults = new UserDefaults(app);
        assertEquals("30", userDefaults.getRemainingDays());
        // The server list is saved as the JSON array that the sign-in server returned.
        assertEquals("Home", new JSONArray(userDefaults.getServerList()).getJSONObject(0).getString("ipName"));
    }

    @Test
    public void signInMistakesShowTheirMessage() throws IOException {
        launch();
        typePinAndSignIn("");
        assertEquals("Enter PIN", ShadowToast.getTextOfLatestToast());
        // An empty PIN is turned away locally with a toast and never reaches the server.
        assertEquals(0, signIn.requests);

        typePinAndSignIn("9999");
        waitFor(() -> text(demo, R.id.tv_status).equals("Unknown PIN"));

        // A port that was bound and then closed refuses connections, which should give the
        // connect-failure message.
        int closedPort = serve(0);
        // Index 0 is the server socket just made, because the list starts empty in each test.
        sockets.remove(0).close();
        app.getSharedPreferences("user_defaults", Context.MODE_PRIVATE).edit().putString("config_url", "http://127.0.0.1:" + closedPort + "/login").commit();
        typePinAndSignIn("9999");
        waitFor(() -> text(demo, R.id.tv_status).equals("Could not connect to server"));

        // With no active network Connectivity.isConnected is false; the message appears at once,
        // with no request and no activity started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        typePinAndSignIn("9999");
        assertEquals("Please check your internet", text(demo, R.id.tv_status));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverListChoosesOrDisconnects() throws Exception {
        VPNListActivity list = signIn(server("First", 0, 1), server("Second", 0, 2));
        ListView view = list.findViewById(R.id.list);
        // Rows follow ipName in list order.
        assertEquals("First", view.getAdapter().getItem(0));
        assertEquals("Second", view.getAdapter().getItem(1));
        shadowOf(view).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(1, new UserDefaults(app).getSelectedServerPosition());

        list = Robolectric.buildActivity(VPNListActivity.class, listIntent).setup().get();
        // Clicking the stop label ends the list with result code 1.
        click(list, list.getString(R.string.stop));
        assertEquals(1, shadowOf(list).getResultCode());
    }

    private void connectOpenVpn() throws Exception {
        // The server sends 2048 bytes, which should show as a downloaded volume of 2.0 kB.
        choose(signIn(server("Home", 1, serve(2048))), 0);
        waitFor(() -> startRequested() && text(demo, R.id.tv_down_vol).equals("2.0 kB"));
        assertEquals(View.VISIBLE, visibility(R.id.connection_view_connected));
        assertEquals(View.GONE, visibility(R.id.loading));
        assertEquals("Remaining Days : 30", text(demo, R.id.tv_remaining_days));
    }

    @Test
    public void openVpnServerConnectsWithOneSavedProfile() throws Exception {
        connectOpenVpn();
        changeServer(0);
        waitFor(() -> startRequested() && text(demo, R.id.tv_status).equals(demo.getString(R.string.connected)));
        // Connecting to the same server a second time must still leave a single profile in the
        // VPNList preferences.
        assertEquals(1, app.getSharedPreferences("VPNList", Context.MODE_PRIVATE).getStringSet("vpnlist", null).size());
    }

    @Test
    public void openVpnServerStops() throws Exception {
        connectOpenVpn();
        click(demo, demo.getString(R.string.stop));
        // Stopping returns to the idle status and the login view.
        waitFor(() -> text(demo, R.id.tv_status).equals(demo.getString(R.string.demo_status)));
        assertEquals(View.VISIBLE, visibility(R.id.login_view_disconnected));
        assertEquals(View.GONE, visibility(R.id.connection_view_connected));
    }

    @Test
    public void anyConnectFailsOverToNextServer() throws Exception {
        int closedPort = serve(0);
        sockets.remove(0).close();
        // The first server's port is closed, so the demo should move on to the second; its 2048
        // bytes are 16,384 bits, shown as 16.4 kbit/s.
        choose(signIn(server("First", 0, closedPort), server("Second", 0, serve(2048))), 0);
        waitFor(() -> startRequested() && text(demo, R.id.tv_down_vol).equals("16.4 kbit/s"));
        assertEquals("Second", text(demo, R.id.current_vpn));
        assertEquals(View.VISIBLE, visibility(R.id.connection_view_connected));
    }

    @Test
    public void anyConnectServerStopsWithoutFailover() throws Exception {
        choose(signIn(server("First", 0, serve(2048)), server("Second", 0, serve(2048))), 0);
        waitFor(() -> startRequested() && text(demo, R.id.tv_status).equals(demo.getString(R.string.connected)));
        click(demo, demo.getString(R.string.stop));
        // Gives late tunnel callbacks time to arrive and then runs them, so a wrongful failover
        // would show up as a started activity.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(demo.getString(R.string.demo_status), text(demo, R.id.tv_status));
        assertEquals(View.VISIBLE, visibility(R.id.login_view_disconnected));
        // The chosen server is still First after the stop.
        assertEquals("First", text(demo, R.id.current_vpn));
    }
}
