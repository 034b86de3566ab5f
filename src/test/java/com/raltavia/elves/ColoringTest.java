/*
 * Tests the colouring pages end to end, plus QueueLinearFloodFiller on its own. The gallery lists
 * three pages from the back end; tapping the circle page puts it on the canvas, scaled to the
 * bitmap and kept as the mask. A touch then fills up to the outline. The last test runs the filler
 * directly on tiny hand-made bitmaps.
 */
package com.raltavia.elves;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColoringTest {

    private ColoringGallery gallery;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        Host.newProcess("colourist@example.com");
        gallery = Host.fromDashboard(R.id.colorPages, ColoringGallery.class);
        grid = (GridView) gallery.findViewById(R.id.grid_view);
        // The pages arrive asynchronously, so the test waits for all three grid items before
        // starting.
        Host.until(() -> grid.getChildCount() == 3);
    }

    /** Taps the first page (the circle) and waits for it to arrive on the canvas. */
    private FingerPaint colourCircle() {
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        FingerPaint canvas = Host.follow(gallery, FingerPaint.class);
        // The canvas opens before the page is ready, so the test waits on this flag.
        Host.until(() -> FingerPaint.alreadySetDrawing);
        return canvas;
    }

    /** A canvas point from a point of the 240x300 page. */
    private static float[] at(float x, float y) {
        // Each coordinate is scaled by cw/240 and ch/300; with cw 480 and ch 600, (120,150)
        // becomes (240,300).
        return new float[] { x * FingerPaint.v.cw / 240, y * FingerPaint.v.ch / 300 };
    }

    private static int pixel(float[] p) {
        return FingerPaint.v.mBitmap.getPixel(Math.round(p[0]), Math.round(p[1]));
    }

    @Test
    public void galleryShowsTheBackEndsPagesWithTitlesAndThumbnails() {
        for (int i = 0; i < 3; i++) {
            View item = grid.getChildAt(i);
            assertEquals(new String[] { "circle", "square", "triangle" }[i], ((TextView) item.findViewById(R.id.colorPageName)).getText().toString());
            ImageView thumb = (ImageView) item.findViewById(R.id.list_image);
            // Each thumbnail loads asynchronously, so the test waits for each one separately.
            Host.until(() -> thumb.getDrawable() != null);
        }
    }

    @Test
    public void tappedPageLoadsScaledAndATouchFloodFillsUpToTheOutline() {
        colourCircle();
        Bitmap page = FingerPaint.v.theMask;
        // The mask has exactly the size of the canvas bitmap.
        assertEquals(FingerPaint.v.mBitmap.getWidth(), page.getWidth());
        assertEquals(FingerPaint.v.mBitmap.getHeight(), page.getHeight());
        // The page itself is drawn into the bitmap: (30,150) lies on the circle's black outline
        // and (120,150) on its white inside.
        assertEquals(Color.BLACK, pixel(at(30, 150)));
        assertEquals(Color.WHITE, pixel(at(120, 150)));

        float[] inside = at(120, 150);
        // A single tap inside the circle fills the inside.
        Host.stroke(FingerPaint.v, inside[0], inside[1]);
        assertEquals(Host.PEN, pixel(at(60, 150)));
        assertEquals(Host.PEN, pixel(at(120, 230)));
        assertEquals(Color.BLACK, pixel(at(30, 150)));
        // Points outside the circle, to its left and below it, stay white, so the fill stopped at
        // the outline.
        assertEquals(Color.WHITE, pixel(at(10, 150)));
        assertEquals(Color.WHITE, pixel(at(120, 280)));
    }

    @Test
    public void noFillOnOutlinesNorWithEraserOrEyedropper() {
        FingerPaint canvas = colourCircle();
        float[] outline = at(30, 150);
        // A tap on the black outline does not match the white target, so nothing is filled.
        Host.stroke(FingerPaint.v, outline[0], outline[1]);
        assertEquals(Color.WHITE, pixel(at(60, 150)));
        assertEquals(Color.WHITE, pixel(at(10, 150)));

        canvas.findViewById(R.id.navEraser).performClick();
        float[] inside = at(120, 150);
        // With the eraser on, the tap erases only the touched point and fills nothing.
        Host.stroke(FingerPaint.v, inside[0], inside[1]);
        assertEquals(Color.WHITE, pixel(at(60, 150)));
        assertEquals(0, pixel(inside)); // erased to the background
        canvas.findViewById(R.id.navEraser).performClick();

        canvas.findViewById(R.id.eyeDrop).performClick();
        float[] other = at(90, 150);
        Host.stroke(FingerPaint.v, other[0], other[1]);
        assertEquals(Color.WHITE, FingerPaint.mPaint.getColor());
        assertEquals(0, pixel(inside)); // a white fill would have covered it
    }

    @Test
    public void fillerFollowsTheMaskWithinToleranceAndStopsAtEdgesAndDiagonals() {
        Bitmap mask = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.WHITE);
        mask.setPixel(2, 0, Color.BLACK);
        mask.setPixel(2, 1, Color.rgb(225, 225, 225)); // within 30 of white
        mask.setPixel(2, 2, Color.BLACK);
        mask.setPixel(4, 0, Color.rgb(224, 255, 255)); // 31 from white
        Bitmap image = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN); // paint already on the canvas does not stop the fill
        QueueLinearFloodFiller filler = new QueueLinearFloodFiller(image, mask, Color.WHITE, Color.RED);
        filler.setTolerance(30);
        // Column 2 is black except for the grey middle pixel, so the fill can only reach the right
        // side through row 1.
        filler.floodFill(0, 0);
        assertEquals(Color.RED, image.getPixel(0, 2));
        assertEquals(Color.RED, image.getPixel(2, 1));
        // (4,2) is reached through the grey gap.
        assertEquals(Color.RED, image.getPixel(4, 2));
        assertEquals(Color.GREEN, image.getPixel(2, 0));
        // Black and the pixel 31 from white both stay green, so fills stop only at mask pixels,
        // not at existing paint.
        assertEquals(Color.GREEN, image.getPixel(4, 0));

        Bitmap diagonal = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        diagonal.eraseColor(Color.BLACK);
        diagonal.setPixel(0, 0, Color.WHITE);
        diagonal.setPixel(1, 1, Color.WHITE);
        Bitmap target = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        QueueLinearFloodFiller strict = new QueueLinearFloodFiller(target, diagonal, Color.WHITE, Color.RED);
        // Only the two white corners match, and they touch only diagonally.
        strict.floodFill(0, 0);
        assertEquals(Color.RED, target.getPixel(0, 0));
        // (1,1) is not reached and keeps the target bitmap's initial 0.
        assertEquals(0, target.getPixel(1, 1));
        strict.floodFill(5, 5); // outside the bitmap: nothing, and no exception
        assertEquals(0, target.getPixel(1, 1));
    }
}
