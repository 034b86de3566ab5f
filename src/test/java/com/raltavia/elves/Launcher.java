/*
 * One-off Robolectric run that brings up the back end on a lasting folder, starts the dashboard as
 * a launcher tap would, and waits until the page count arrives. It then draws the window into a
 * bitmap, writes it as a PNG and prints a summary.
 */
package com.raltavia.elves;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackEnd;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn -B -Pstart test): starts the back-end stand-in and the app
 * under Robolectric as a launcher tap does, prints what the dashboard shows and saves a
 * screenshot of its window as target/dashboard.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Started before newProcess, so this folder is kept; the start inside newProcess then
        // returns at once.
        BackEnd.start(new File("target/backend-data"));
        Host.newProcess("artist@example.com");
        DashboardActivity dashboard = Host.launch();
        final TextView count = (TextView) dashboard.findViewById(R.id.colorPageCount);
        // The count is filled only once the back end answers; until fails after 15 seconds.
        Host.until(() -> count.getText().length() > 0);

        View window = dashboard.getWindow().getDecorView();
        // Sized to the laid-out window, so the PNG matches what the dashboard draws.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File png = new File("target/dashboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Dashboard: New painting | My paintings | Colouring pages ("
                + count.getText() + " colouring pages from the back end); screenshot: " + png.getAbsolutePath());
        // The only check is that a non-empty PNG was written.
        assertTrue(png.length() > 0);
    }
}
