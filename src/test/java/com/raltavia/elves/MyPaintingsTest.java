package com.raltavia.elves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyPaintingsTest {

    /**
     * Static, so it keeps counting across tests in one JVM; since the back end's data folder
     * persists, a new user per test keeps each list free of earlier paintings.
     */
    private static int users = 0;
    private String user;

    @Before
    public void setUp() throws Exception {
        user = "owner+" + ++users + "@example.com"; // a plus address, as Gmail gives
        Host.newProcess(user);
    }

    /** Paints a stroke on a new canvas and saves it, as the user does. */
    private void savePainting() {
        FingerPaint canvas = Host.fromDashboard(R.id.newGame, FingerPaint.class);
        // Three points: a down, two moves and an up across the canvas view.
        Host.stroke(FingerPaint.v, 40, 100, 80, 100, 120, 100);
        FingerPaint.navSave.performClick();
        // Confirms the save dialog that navSave opened.
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // The save answers asynchronously; a saved painting takes the user back to the dashboard.
        Host.until(() -> shadowOf(canvas).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(canvas).getNextStartedActivity().getComponent().getClassName());
    }

    private static MyGamesActivity open() {
        return loaded(Host.fromDashboard(R.id.myGame, MyGamesActivity.class));
    }

    private static MyGamesActivity loaded(MyGamesActivity paintings) {
        // Loaded means the list exists and shows a row for every adapter item, which also waits
        // out the back end's answer.
        Host.until(() -> paintings.list != null && paintings.list.getChildCount() == paintings.list.getAdapter().getCount());
        return paintings;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the first row and returns the painting's dialog. */
    private static Dialog view(MyGamesActivity paintings) {
        ListView list = paintings.list;
        // Position 0 and id 0 select the newest row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsSavedPaintingsNewestFirst() {
        savePainting();
        savePainting();
        MyGamesActivity paintings = open();
        ListView list = paintings.list;
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Untitled", text(row, R.id.title));
        assertEquals(user, text(row, R.id.artist));
        // The back end formats the save time as yyyy-MM-dd HH:mm.
        assertTrue(text(row, R.id.duration).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // The back end gives each upload the highest id plus one, so two saves in a row differ by
        // one and newest-first puts the larger id on top.
        int newest = Integer.parseInt(row.getTag().toString().split(";")[0]);
        assertEquals(newest - 1, Integer.parseInt(list.getChildAt(1).getTag().toString().split(";")[0]));
        // The thumbnail arrives separately, after the row.
        Host.until(() -> ((ImageView) row.findViewById(R.id.list_image)).getDrawable() != null);
    }

    @Test
    public void withoutAGoogleAccountSavedPaintingsAreListed() throws Exception {
        // Replaces this test's account with none; paintings are then saved and listed under no
        // user.
        Host.newProcess(null);
        savePainting();
        assertEquals("Untitled", text(open().list.getChildAt(0), R.id.title));
    }

    @Test
    public void withNothingSavedTheOneRowStartsANewPainting() {
        MyGamesActivity paintings = open();
        // With nothing saved, the back end sends a single placeholder row.
        assertEquals(1, paintings.list.getChildCount());
        paintings.list.performItemClick(paintings.list.getChildAt(0), 0, 0);
        // Tapping the placeholder closes the list and opens a new canvas.
        assertTrue(paintings.isFinishing());
        Intent next = shadowOf(paintings).getNextStartedActivity();
        assertEquals(FingerPaint.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rowOpensThePaintingDialogAndCloseDismissesIt() {
        savePainting();
        MyGamesActivity paintings = open();
        String date = text(paintings.list.getChildAt(0), R.id.duration);
        Dialog dialog = view(paintings);
        // The dialog shows the title in capitals, unlike the row.
        assertEquals("UNTITLED", ((TextView) dialog.findViewById(R.id.paintTitle)).getText().toString());
        assertEquals(date, ((TextView) dialog.findViewById(R.id.paintDate)).getText().toString());
        Host.until(() -> ((ImageView) dialog.findViewById(R.id.paintingPic)).getDrawable() != null);
        dialog.findViewById(R.id.dismissButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void renameReloadsTheListWithTheNewTitleAndCancelChangesNothing() {
        savePainting();
        MyGamesActivity paintings = open();
        Dialog dialog = view(paintings);
        dialog.findViewById(R.id.renameButton).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's view is a text field holding the current title.
        assertEquals("Untitled", ((EditText) shadowOf(rename).getView()).getText().toString());
        // Cancel keeps the painting dialog open and restarts nothing.
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(paintings).getNextStartedActivity());

        dialog.findViewById(R.id.renameButton).performClick();
        rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Sunset & sea");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // A successful rename closes the list and starts it again; follow opens the new list and
        // loaded waits for its rows.
        Host.until(paintings::isFinishing);
        assertFalse(dialog.isShowing());
        MyGamesActivity reloaded = loaded(Host.follow(paintings, MyGamesActivity.class));
        assertEquals("Sunset & sea", text(reloaded.list.getChildAt(0), R.id.title));
    }

    @Test
    public void deleteReloadsTheListWithoutIt() {
        savePainting();
        MyGamesActivity paintings = open();
        Dialog dialog = view(paintings);
        dialog.findViewById(R.id.deleteButton).performClick();
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Host.until(paintings::isFinishing);
        MyGamesActivity reloaded = loaded(Host.follow(paintings, MyGamesActivity.class));
        assertEquals(1, reloaded.list.getChildCount());
        // After the delete only the placeholder row is left, and its image address is the app's
        // nothing-saved URL.
        assertEquals(reloaded.getString(R.string.str_nothing_saved_url), reloaded.list.getChildAt(0).getTag().toString().split(";")[1]);
    }

    @Test
    public void renameOrDeleteTheBackEndRefusesLeavesTheListAsItWas() throws Exception {
        savePainting();
        MyGamesActivity paintings = open();
        Dialog dialog = view(paintings);
        // The tag's first part is the painting's id on the back end.
        String id = paintings.list.getChildAt(0).getTag().toString().split(";")[0];
        // another device of the same user deletes it first
        new URL(paintings.getString(R.string.str_delete_base_url) + "&user=" + Uri.encode(user) + "&painting=" + id + "&app=Elves").openStream().close();

        // The painting is already gone, so the back end's rename and delete answers carry no
        // status.
        dialog.findViewById(R.id.renameButton).performClick();
        Host.press(AlertDialog.BUTTON_POSITIVE);
        dialog.findViewById(R.id.deleteButton).performClick();
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // A fixed wait, because the check is that nothing happens; idle then runs the answers'
        // callbacks.
        Thread.sleep(500); // both answers are in
        Host.idle();
        assertFalse(paintings.isFinishing());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(paintings).getNextStartedActivity());
    }

    @Test
    public void shareDownloadsThePaintingAndOpensAChooser() throws Exception {
        savePainting();
        MyGamesActivity paintings = open();
        // The tag's second part is the painting's image address.
        String url = paintings.list.getChildAt(0).getTag().toString().split(";")[1];
        Dialog dialog = view(paintings);
        dialog.findViewById(R.id.share).performClick();
        // Share closes the dialog at once; the download runs in the background.
        assertFalse(dialog.isShowing());
        Host.until(() -> shadowOf(paintings).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(paintings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared file is always shared_painting.jpg in external storage.
        assertEquals(new File(Host.externalStorage(), "shared_painting.jpg"), shared);
        try (InputStream painting = new URL(url).openStream()) {
            // The shared file must hold exactly the bytes the back end serves for the painting.
            assertTrue(java.util.Arrays.equals(painting.readAllBytes(), Files.readAllBytes(shared.toPath())));
        }
    }
}
