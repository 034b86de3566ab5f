/*
 * Main menu screen. It runs full screen, shows a change log on first run, loads an ad, and opens
 * the new-painting, saved-paintings or gallery screens. It also shows the number of coloring
 * sheets. That count is cached in ColorSheetCount with a timestamp and fetched again from the
 * server only when it is missing or older than five minutes. The server reply goes to the static
 * `jsonCallback`, which reaches the screen only through the static `activity`, `csc` and
 * `colorSheetCount` fields that `onCreate` sets. So `onCreate` must run before any reply arrives.
 */
package com.raltavia.elves;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends Activity {

    ImageView newGame;
    ImageView myGame;
    ImageView colorPages;
    private AQuery aq;
    private Handler handler;
    /**
     * Static so the static `jsonCallback` can read the preferences; it points to the most recently
     * created dashboard.
     */
    private static Activity activity;
    /**
     * Static label that `jsonCallback` updates.
     */
    static TextView colorSheetCount = null;
    private static ColorSheetCount csc = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dashboard);
        activity = this;
        handler = new Handler();
        aq = new AQuery(this);
        newGame = (ImageView) findViewById(R.id.newGame);
        myGame = (ImageView) findViewById(R.id.myGame);
        colorPages = (ImageView) findViewById(R.id.colorPages);
        colorSheetCount = (TextView) findViewById(R.id.colorPageCount);

        // Shows the change-log dialog only when ChangeLog reports a first run.
        ChangeLog cl = new ChangeLog(this);
        if (cl.firstRun())
            cl.getLogDialog().show();

        csc = new ColorSheetCount();
        // Any failure while loading the ad is swallowed, so the menu works without ads.
        try {

            AdView adView = (AdView) this.findViewById(R.id.ad);
            AdRequest adRequest = new AdRequest();
            adRequest.addTestDevice("F3D799CD2AAA4AF166FE907F30CB4431");
            adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
            adView.loadAd(adRequest);
        } catch (Exception e) {
        }

        newGame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), FingerPaint.class);
                // CLEAR_TOP removes any activities above an existing instance of the target, so
                // repeated menu taps do not stack copies.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The "newGame" flag tells FingerPaint that a blank painting was asked for.
                i.putExtra("newGame", true);
                startActivity(i);
            }
        });

        myGame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MyGamesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        colorPages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), ColoringGallery.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        asyncJson();
    }

    public void asyncJson() {
        // The stamp is the time of the last successful fetch, with "0" when none exists. The
        // non-short-circuit `|` checks both conditions. A fetch happens when the cached count is
        // "0" or when the stamp differs from now by more than 300000 ms (5 minutes). For example,
        // a stamp of 0 always gives a huge difference, so a fetch happens. `Math.abs` also forces
        // a fetch if the clock was set back.
        long l = Long.parseLong(csc.get(activity, "stamp", "0"));

        // The cached count is reused for five minutes
        if( csc.get(activity, "count", "0").equalsIgnoreCase("0")|  Math.abs(l - System.currentTimeMillis()) > 300000) {

            // The query URL is the count endpoint plus the same app parameter that the other
            // screens send.
            String url = getResources().getString(R.string.str_get_color_page_count) + "&app=" + getResources().getString(R.string.str_app_for_query1);

            // AQuery finds the handler by name: it calls the method "jsonCallback" on this object
            // with (String, JSONObject, AjaxStatus). Renaming the method or changing its
            // parameters stops the count from updating.
            aq.ajax(url, JSONObject.class, this, "jsonCallback");
        }else{
            colorSheetCount.setText(csc.get(activity, "count", "0"));
        }
    }

    /**
     * Only a reply containing "colorCount" updates anything. A null or different reply leaves the
     * label as it was, and the next call fetches again.
     */
    public static void jsonCallback(String url, JSONObject json, AjaxStatus status) {

        if (json != null) {
            if (json.has("colorCount")) {
                try {
                    csc.put(activity, "count", json.getString("colorCount"));
                    // The timestamp is written after the count, so the five-minute cache window
                    // starts from this successful reply.
                    csc.put(activity, "stamp", String.valueOf(System.currentTimeMillis()));
                    colorSheetCount.setText(csc.get(activity, "count", "0"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // After one second, sets fullscreen again, so the screen returns to full screen each time
        // this activity resumes.
        handler.postDelayed(new Runnable() {
            public void run() {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }, 1000);
    }

    /**
     * An inner class, so instances need an enclosing dashboard. On low memory it drops AQuery's
     * bitmap cache and asks for garbage collection.
     */
    public class MainApplication extends Application {
        @Override
        public void onLowMemory() {
            BitmapAjaxCallback.clearCache();
            System.gc();
        }
    }

}
