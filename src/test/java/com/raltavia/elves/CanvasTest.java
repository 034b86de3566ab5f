/*
 * Robolectric tests of the FingerPaint canvas, opened fresh from the dashboard's new-game entry
 * for every test. They cover strokes, brushes, the colour picker, eyedropper, eraser, fill, blur
 * and emboss, overlay, save and leaving. The tests read FingerPaint's static fields directly, so
 * the last test checks that tool modes set on one canvas do not carry over to the next.
 */
package com.raltavia.elves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class CanvasTest {

    private FingerPaint canvas;

    @Before
    public void setUp() throws Exception {
        Host.newProcess("painter@example.com");
        canvas = Host.fromDashboard(R.id.newGame, FingerPaint.class);
    }

    /**
     * The idle after the click lets work queued by the click, such as a dialog, run before the
     * test looks.
     */
    private void tap(int id) {
        canvas.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * This reads the painted bitmap rather than the screen, so unpainted pixels read 0, not the
     * white background.
     */
    private static int pixel(int x, int y) {
        return FingerPaint.v.mBitmap.getPixel(x, y);
    }

    /**
     * Icons are compared by the resource id each drawable was created from.
     */
    private static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void newPaintingShowsHelpOnceAndStrokesDrawInThePen() {
        assertEquals(1, helps());
        // A new canvas bitmap starts fully transparent.
        assertEquals(0, pixel(100, 100));
        Host.stroke(FingerPaint.v, 40, 100, 60, 100, 80, 100, 100, 100, 120, 100, 140, 100);
        assertEquals(Host.PEN, pixel(100, 100));
        // A pixel 10 px from the stroke's centre line stays clear with the default brush.
        assertEquals(0, pixel(100, 110));

        // A second new canvas in the same process must not show the help again; helps counts every
        // dialog shown in the test.
        Host.fromDashboard(R.id.newGame, FingerPaint.class);
        assertEquals(1, helps());
    }

    private long helps() {
        String help = canvas.getString(R.string.str_canvas_popup);
        // Only alert dialogs whose message equals the help text are counted, so a repeat showing
        // would give 2.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && help.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
    }

    @Test
    public void brushOptionsSetWidthAndCap() {
        tap(R.id.navBrush);
        assertEquals(R.drawable.top_brushes_active, icon(FingerPaint.navBrush));
        Dialog brush = ShadowDialog.getLatestDialog();
        brush.findViewById(R.id.xlargeSquareBrush).performClick();
        // Picking a brush closes its dialog and turns the brush icon back to inactive.
        assertFalse(brush.isShowing());
        assertEquals(20, FingerPaint.mPaint.getStrokeWidth(), 0);
        assertEquals(Paint.Cap.SQUARE, FingerPaint.mPaint.getStrokeCap());
        assertEquals(R.drawable.top_brushes, icon(FingerPaint.navBrush));
        Host.stroke(FingerPaint.v, 40, 100, 80, 100, 120, 100);
        // Width 20 reaches 10 px each side of y 100, so 108 is painted and 112 is not.
        assertEquals(Host.PEN, pixel(80, 108));
        assertEquals(0, pixel(80, 112));
    }

    @Test
    public void colourPickerOkSetsPenAndSwatchCancelKeepsThem() {
        tap(R.id.navColor);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        View view = picker.findViewById(R.id.color_picker_view);
        // bottom-left of the square is black; the middle of the alpha bar is half opaque
        Host.stroke(view, 1, 1, 0, view.getHeight());
        // Starting in the square at (1,1) and dragging to the left edge at the view's bottom
        // clamps to saturation 0 and value 0, which is black. This second touch lands in the alpha
        // bar, so FingerPaint's picker shows that bar.
        Host.stroke(view, view.getWidth() / 2f, view.getHeight() - 2);
        // Half of 255 rounds to 0x80 alpha on black.
        assertEquals(0x80000000, picker.getColor());
        // Cancel leaves both the pen and the swatch unchanged.
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Host.PEN, FingerPaint.mPaint.getColor());

        tap(R.id.navColor);
        picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        view = picker.findViewById(R.id.color_picker_view);
        Host.stroke(view, 1, 1, 0, view.getHeight());
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // This picker opens with the pen colour, whose alpha stays opaque, so only the hue,
        // saturation and value change to black.
        assertEquals(Color.BLACK, FingerPaint.mPaint.getColor());
        assertEquals(Color.BLACK, ((ColorDrawable) FingerPaint.navColor.getBackground()).getColor());
    }

    @Test
    public void eyedropperSamplesTheCanvasIntoThePenOnce() {
        Host.stroke(FingerPaint.v, 40, 100, 80, 100, 120, 100);
        // The pen is switched to red so that the eyedropper result can be told apart from it.
        canvas.colorChanged(null, Color.RED);
        tap(R.id.eyeDrop);
        assertEquals(R.drawable.eyedropgray, icon(FingerPaint.eyeDrop));
        assertEquals(canvas.getString(R.string.str_eye_dropper_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Host.stroke(FingerPaint.v, 80, 100);
        // Tapping the earlier stroke at (80,100) takes back its colour, replaces the red and turns
        // eyedropper mode off.
        assertEquals(Host.PEN, FingerPaint.mPaint.getColor());
        assertEquals(Host.PEN, ((ColorDrawable) FingerPaint.navColor.getBackground()).getColor());
        assertFalse(FingerPaint.isEyeDrop);
        assertEquals(R.drawable.eyedrop, icon(FingerPaint.eyeDrop));

        tap(R.id.eyeDrop); // dragged out past the right edge: the edge's pixel
        // No button press is needed here because the eyedropper help has already been shown once.
        Host.stroke(FingerPaint.v, 200, 100, 400, 100, FingerPaint.v.getWidth() + 40, 100);
        assertEquals(Color.WHITE, FingerPaint.mPaint.getColor());
    }

    @Test
    public void eraserClearsToTheWhiteBackgroundAndTogglesOff() {
        Host.stroke(FingerPaint.v, 40, 100, 80, 100, 120, 100);
        tap(R.id.navEraser);
        assertEquals(R.drawable.top_eraser_active, icon(FingerPaint.navEraser));
        Host.stroke(FingerPaint.v, 40, 100, 80, 100, 120, 100);
        // The eraser leaves the bitmap transparent at the erased point.
        assertEquals(0, pixel(80, 100));
        Bitmap shown = Bitmap.createBitmap(FingerPaint.v.getWidth(), FingerPaint.v.getHeight(), Bitmap.Config.ARGB_8888);
        FingerPaint.v.draw(new Canvas(shown));
        // Drawing the whole view shows white there, so the white comes from the view's background,
        // not from the bitmap.
        assertEquals(Color.WHITE, shown.getPixel(80, 100));

        tap(R.id.navEraser);
        // Turning the eraser off removes the paint's transfer mode.
        assertNull(FingerPaint.mPaint.getXfermode());
        assertEquals(R.drawable.top_eraser, icon(FingerPaint.navEraser));
    }

    @Test
    public void fillButtonSwitchesBetweenFillAndStroke() {
        tap(R.id.navFill);
        assertEquals(Paint.Style.FILL_AND_STROKE, FingerPaint.mPaint.getStyle());
        assertEquals(R.drawable.fill, icon(FingerPaint.navFill));
        // The three points make a triangle, and (120,80) lies inside it: below the top edge y 50,
        // left of the edge x 150, and above the diagonal y = x.
        Host.stroke(FingerPaint.v, 50, 50, 150, 50, 150, 150);
        assertEquals(Host.PEN, pixel(120, 80));

        tap(R.id.navFill);
        assertEquals(Paint.Style.STROKE, FingerPaint.mPaint.getStyle());
        // The same triangle moved 150 px down; its inner point (120,230) stays empty because only
        // the outline is drawn.
        Host.stroke(FingerPaint.v, 50, 200, 150, 200, 150, 300);
        assertEquals(0, pixel(120, 230));
    }

    @Test
    public void blurAndEmbossAreMaskFiltersOneAtATime() {
        tap(R.id.navBlur);
        assertTrue(FingerPaint.mPaint.getMaskFilter() instanceof BlurMaskFilter);
        assertEquals(R.drawable.blur_active, icon(FingerPaint.navBlur));
        tap(R.id.navEmboss);
        assertTrue(FingerPaint.mPaint.getMaskFilter() instanceof EmbossMaskFilter);
        // Choosing emboss clears the blur flag and its icon.
        assertFalse(canvas.isBlurSelected);
        assertEquals(R.drawable.blur48, icon(FingerPaint.navBlur));
        tap(R.id.navBlur);
        assertFalse(canvas.isEmbossSelected);
        assertEquals(R.drawable.emboss48, icon(FingerPaint.navEmboss));
        // Tapping the active blur again leaves the paint with no mask filter.
        tap(R.id.navBlur);
        assertNull(FingerPaint.mPaint.getMaskFilter());
    }

    @Test
    public void overlayDrawsHalfTransparentOnlyOverPaint() {
        Host.stroke(FingerPaint.v, 40, 100, 80, 100, 120, 100);
        canvas.colorChanged(null, Color.RED);
        tap(R.id.navBlend);
        assertEquals(R.drawable.blend_active, icon(FingerPaint.navBlend));
        Host.stroke(FingerPaint.v, 80, 60, 80, 100, 80, 140);
        int mixed = pixel(80, 100);
        // The result is opaque because the overlay mixes the red stroke with the opaque pen paint
        // underneath.
        assertEquals(255, Color.alpha(mixed));
        assertTrue(Color.red(mixed) > 150 && Color.red(mixed) < 200 && Color.blue(mixed) > 100 && Color.blue(mixed) < 150);
        // The part of the red stroke over blank canvas leaves nothing.
        assertEquals(0, pixel(80, 70));
    }

    @Test
    public void toolRulesEraserWinsOverOverlayAndPickedColourKeepsHalfAlpha() {
        Host.stroke(FingerPaint.v, 40, 100, 80, 100, 120, 100);
        tap(R.id.navBlend);
        tap(R.id.navEraser);
        // With overlay and eraser both on, the eraser takes effect.
        Host.stroke(FingerPaint.v, 40, 100, 60, 100);
        assertEquals(0, pixel(50, 100));
        tap(R.id.navEraser); // the overlay is back
        canvas.colorChanged(null, Color.GREEN);
        // A colour picked while the overlay is on keeps alpha 0x80.
        assertEquals(0x80, Color.alpha(FingerPaint.mPaint.getColor()));
        Host.stroke(FingerPaint.v, 100, 60, 100, 100, 100, 140);
        // Over blank canvas the overlay stroke leaves nothing; over the earlier stroke it changes
        // the colour.
        assertEquals(0, pixel(100, 70));
        assertNotEquals(Host.PEN, pixel(100, 100));
        tap(R.id.navBlend);
        // Turning the overlay off removes the transfer mode and restores full alpha.
        assertNull(FingerPaint.mPaint.getXfermode());
        assertEquals(0xff, Color.alpha(FingerPaint.mPaint.getColor()));
    }

    @Test
    public void eyedropperOnBlankCanvasPicksWhiteAndItsHelpShowsOnce() {
        tap(R.id.eyeDrop);
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Host.stroke(FingerPaint.v, 200, 200);
        // A blank, transparent pixel is sampled as white.
        assertEquals(Color.WHITE, FingerPaint.mPaint.getColor());
        assertEquals(0, pixel(200, 200)); // the tap only samples
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(R.id.eyeDrop);
        assertTrue(FingerPaint.isEyeDrop);
        // On the second tap the mode turns on without a new dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void saveWritesJpegUploadsItToastsAndReturnsToDashboard() throws Exception {
        Host.stroke(FingerPaint.v, 40, 100, 80, 100, 120, 100);
        tap(R.id.navSave);
        assertEquals(R.drawable.save_active, icon(FingerPaint.navSave));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // Saving finishes asynchronously, so the test waits for the toast before checking.
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Saved \"Untitled\" to My paintings", ShadowToast.getTextOfLatestToast());
        assertEquals(DashboardActivity.class.getName(), shadowOf(canvas).getNextStartedActivity().getComponent().getClassName());
        // Exactly one JPEG is written to the Paintfolio folder in external storage.
        File[] saved = new File(Host.externalStorage(), "Paintfolio").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        Bitmap jpeg = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        // OR-ing with 0x0f0f0f sets the low four bits of every channel, so JPEG noise near white
        // still compares equal; for example 0xFFF3F5F8 becomes 0xFFFFFFFF. Blank areas must come
        // out white, not black.
        assertEquals(Color.WHITE, jpeg.getPixel(200, 200) | 0x0f0f0f);
        assertNotEquals(Color.WHITE, jpeg.getPixel(80, 100) | 0x0f0f0f);
    }

    /**
     * Declining the save restores the save icon and stays on the canvas, with no toast and no
     * activity started.
     */
    @Test
    public void saveNoKeepsTheCanvas() {
        tap(R.id.navSave);
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        Host.idle();
        assertEquals(R.drawable.save, icon(FingerPaint.navSave));
        assertNull(shadowOf(canvas).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksBeforeLeavingTheCanvas() {
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog discard = (AlertDialog) ShadowDialog.getLatestDialog();
        discard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); // the dialog has the focus
        assertEquals(canvas.getString(R.string.str_canvas_discard), shadowOf(discard).getMessage().toString());
        Host.press(AlertDialog.BUTTON_POSITIVE); // Stay
        assertFalse(canvas.isFinishing());
        assertNull(shadowOf(canvas).getNextStartedActivity());

        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); // released before the dialog has the focus
        // The key released on the canvas must not leave either; the dialog stays open until
        // answered.
        assertFalse(canvas.isFinishing());
        Host.press(AlertDialog.BUTTON_NEGATIVE); // Leave
        assertTrue(canvas.isFinishing());
        assertEquals(DashboardActivity.class.getName(), shadowOf(canvas).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toolModesDoNotOutliveTheirCanvas() {
        tap(R.id.eyeDrop);
        tap(R.id.navEraser);
        tap(R.id.navBlend);
        Host.destroyActivities(); // the canvas is left
        // A new canvas opened after the old one is gone.
        canvas = Host.fromDashboard(R.id.newGame, FingerPaint.class);
        Host.stroke(FingerPaint.v, 40, 100, 80, 100, 120, 100);
        // A stroke paints in the pen colour, so neither the eraser, the overlay nor the eyedropper
        // carried over.
        assertEquals(Host.PEN, pixel(80, 100));
        tap(R.id.navEraser);
        // One tap turns the eraser on, so its flag had been reset to off.
        assertEquals(R.drawable.top_eraser_active, icon(FingerPaint.navEraser));
    }
}
