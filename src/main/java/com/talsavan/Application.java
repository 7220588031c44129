/*
 * Process-wide app object: it keeps a static reference to itself, static status flags that screens
 * share, a permission check, and helpers that write small text files and start background threads.
 * getInstance returns null until onCreate has run.
 */
package com.talsavan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.talsavan.pro.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Application extends android.app.Application {

    /**
     * Static, so they are shared by every screen for the life of the process; the tests clear them
     * after each run.
     */
    public static boolean isAuthenticated, isStopAll, isConnected, isConnectAttempted, isOpenConnect;
    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * True only when every listed permission is granted; an empty array gives true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /** Keeps the PIN in the app's own storage, which other apps can't read. */
    public void writeToSDFile(String tag, String pass) {
        // The stored text is the tag and pass joined by "~~", e.g. "5678~~5678".
        writeFile(getFilesDir(), "cred.txt", tag + "~~" + pass);
    }

    public void writeUDIDToSDFile(String udid) {
        writeFile(Environment.getExternalStorageDirectory(), "udid.txt", udid);
    }

    /**
     * Makes a subfolder named by the app string resource under the given folder, then overwrites
     * the named file in it; an IOException is printed and swallowed, so callers can't tell the
     * write failed.
     */
    private void writeFile(File folder, String name, String text) {
        File path = new File(folder, getString(R.string.app));
        path.mkdirs();
        try (FileWriter writer = new FileWriter(new File(path, name))) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void runInBackground(Runnable runnable) {
        // Starts a new thread for each call, with no pool or limit.
        new Thread(runnable).start();
    }
}
