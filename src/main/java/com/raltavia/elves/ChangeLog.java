/*
 * Shows the change log once per app version. firstRun compares the current version name with the
 * one last stored in the "changelog" preferences, then stores the current one. getLogDialog puts
 * the whole text of the raw changelog resource, read by readLog, into an alert with a single OK
 * button.
 */
package com.raltavia.elves;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChangeLog {

    private static final String PREF_LAST_VERSION = "changelog_last_version";

    private final Context context;

    public ChangeLog(Context context) {
        this.context = context;
    }

    /**
     * True on the first start after install or after a version change; the version is
     * remembered, so later starts of the same version answer false.
     */
    public boolean firstRun() {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        SharedPreferences preferences = context.getSharedPreferences("changelog", Context.MODE_PRIVATE);
        // On a fresh install nothing is stored, so the null default never matches and the first
        // start answers true.
        if (version.equals(preferences.getString(PREF_LAST_VERSION, null))) {
            return false;
        }
        // commit writes synchronously, so the version is stored before this returns and a second
        // call answers false.
        preferences.edit().putString(PREF_LAST_VERSION, version).commit();
        return true;
    }

    public AlertDialog getLogDialog() {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(readLog())
                .setPositiveButton(R.string.str_positive_button_ok, null)
                .create();
    }

    private String readLog() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            InputStream in = context.getResources().openRawResource(R.raw.changelog);
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop; after an IOException
            // the bytes read so far are still returned, possibly none.
            for (int n; (n = in.read(buffer)) > 0; ) {
                log.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The bytes are decoded with the platform's default charset.
        return new String(log.toByteArray());
    }
}
