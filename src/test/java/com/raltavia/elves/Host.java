package com.raltavia.elves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackEnd;

import com.androidquery.callback.BitmapAjaxCallback;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Does the host's part for the tests: the back end, a Google account, the looper, touches. */
final class Host {

    /** The canvas's default pen colour. */
    static final int PEN = Color.rgb(88, 211, 247);

    /** The activities a test started, ended before the next test as the app's process ends. */
    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /** The back-end stand-in's data folder, new for each run of the tests. */
    private static File backEndData;

    private Host() {
    }

    /**
     * Ends each recorded activity in lifecycle order, then empties the list so no controller is
     * destroyed twice; newProcess calls it first.
     */
    static void destroyActivities() {
        for (ActivityController<?> activity : started) {
            activity.pause().stop().destroy();
        }
        started.clear();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is showing when
        // returned.
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        started.add(activity);
        return activity.get();
    }

    /**
     * As at a new start of the app's process: the app's and AQuery's static state as new, the
     * back-end stand-in up (once a JVM) and the device signed in as user, or with no Google
     * account when user is null.
     */
    static void newProcess(String user) throws Exception {
        destroyActivities();
        // Static flags outlive a test in the same JVM, so they are put back as a fresh process
        // would have them.
        FingerPaint.alreadyShowedDropper = false;
        FingerPaint.alreadyShowedToolbox = false;
        for (Class<?> screen : new Class<?>[] { ColoringGallery.class, FingerPaint.class, MyGamesActivity.class }) {
            // getDeclaredField throws if a screen has no such field, which fails the test's setup.
            Field account = screen.getDeclaredField("user_email");
            account.setAccessible(true);
            account.set(null, null);
        }
        new BitmapAjaxCallback() {
            {
                clearTasks(); // image requests of an earlier test's looper never answer
            }
        };
        // One folder per JVM, so paintings saved by earlier tests stay; tests keep apart by using
        // different users.
        if (backEndData == null) {
            backEndData = Files.createTempDirectory("backend").toFile();
        }
        // BackEnd.start returns at once when its server already runs, so later calls keep the
        // first folder.
        BackEnd.start(backEndData);
        // Accounts are cleared first, so a null user leaves none and a new user replaces the last
        // test's account.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();
        if (user != null) {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(user, "com.google"));
        }
    }

    static DashboardActivity launch() {
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), DashboardActivity.class.getName());
        return start(DashboardActivity.class, tap);
    }

    /** Launches the app and taps the dashboard's entry, which starts an activity of type. */
    static <T extends Activity> T fromDashboard(int entry, Class<T> type) {
        DashboardActivity dashboard = launch();
        // The click only records the start request; follow then starts the recorded activity.
        dashboard.findViewById(entry).performClick();
        return follow(dashboard, type);
    }

    /** Runs the main looper until the condition holds, while the back end answers. */
    static void until(BooleanSupplier condition) {
        // A 15-second wall-clock limit; each pass idles the looper, checks, then sleeps 10 ms so
        // the back end's threads can answer. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            SystemClock.sleep(10);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog on top. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the click's queued main-thread work before the caller checks the result.
        idle();
    }

    /** Starts the activity that from asked for, as the system would, and checks its class. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Taking the intent removes it from the shadow's queue, so each request is followed once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** A finger down at the first point, moving through the others, up at the last. */
    static void stroke(View view, float... xy) {
        // Every event uses the same time t. stroke(v, 40, 100, 80, 100, 120, 100) sends down at
        // (40,100), moves at (80,100) and (120,100), and up at (120,100); with only two values
        // there is no move.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        idle();
    }

    static File externalStorage() {
        return android.os.Environment.getExternalStorageDirectory();
    }
}
