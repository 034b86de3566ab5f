/*
 * Tests the dashboard activity. Its entries start the right activities, an ad view fills its slot
 * and the page count comes from the back end. That count is cached in ColorSheetCount and reused
 * for five minutes. The change log shows only on the first start.
 */
package com.raltavia.elves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess("dashboard@example.com");
    }

    private static TextView count(DashboardActivity dashboard) {
        return (TextView) dashboard.findViewById(R.id.colorPageCount);
    }

    @Test
    public void dashboardShowsEntriesAdSlotAndTheBackEndsPageCount() {
        DashboardActivity dashboard = Host.launch();
        // The count arrives asynchronously; the back end reports three pages.
        Host.until(() -> count(dashboard).getText().toString().equals("3"));
        assertTrue(dashboard.findViewById(R.id.ad) instanceof AdView);

        dashboard.findViewById(R.id.newGame).performClick();
        // peekNextStartedActivity leaves the intent queued for Host.follow; the later
        // getNextStartedActivity calls therefore read the next entries' intents.
        assertTrue(shadowOf(dashboard).peekNextStartedActivity().getBooleanExtra("newGame", false));
        Host.follow(dashboard, FingerPaint.class);
        dashboard.findViewById(R.id.myGame).performClick();
        assertEquals(MyGamesActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.colorPages).performClick();
        assertEquals(ColoringGallery.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void countIsReusedForFiveMinutesThenAskedAgain() {
        ColorSheetCount csc = new ColorSheetCount();
        DashboardActivity first = Host.launch();
        csc.put(first, "count", "7");
        // The count is stored with a timestamp from 60 s ago, well inside the 300,000 ms limit.
        csc.put(first, "stamp", String.valueOf(System.currentTimeMillis() - 60000));
        DashboardActivity fresh = Host.launch();
        Host.idle();
        // The stored 7 is shown without waiting, so the back end was not asked.
        assertEquals("7", count(fresh).getText().toString());

        // A timestamp from 301 s ago is just past five minutes, so the count is fetched again and
        // stored as "3".
        csc.put(first, "stamp", String.valueOf(System.currentTimeMillis() - 301000));
        DashboardActivity stale = Host.launch();
        Host.until(() -> count(stale).getText().toString().equals("3"));
        assertEquals("3", csc.get(stale, "count", "0"));
    }

    @Test
    public void changeLogShowsOnFirstStartOnly() {
        Host.launch();
        AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(log.isShowing());
        TextView message = (TextView) log.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Elves change log"));
        log.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        Host.launch();
        // The second start shows no further dialog, because firstRun has already stored this
        // version.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
