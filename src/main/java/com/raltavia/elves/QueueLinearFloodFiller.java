/*
 * Copies both bitmaps into pixel arrays at construction. It fills runs in the image array while a
 * separate array records visited pixels, then writes the whole array back into the image once.
 * floodFill seeds one run, then scans the rows directly above and below every queued run; because
 * fillRun claims a whole run, the rest of that span is then skipped.
 */
package com.raltavia.elves;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Flood fill over a queue of horizontal runs. The region is found in the mask (the colouring
 * page as scaled to the canvas): the pixels within the tolerance of the target colour that are
 * connected to the start point, up, down, left or right. newColor is painted into the image over
 * exactly that region, so paint already on the canvas does not change where the fill stops.
 */
public class QueueLinearFloodFiller {

    private final Bitmap image;
    private final int width;
    private final int height;
    private final int[] maskPixels;
    private final int[] pixels;
    /**
     * The mask never changes, so without these marks every filled pixel would still match and the
     * loop would not end. The marks persist, so a second floodFill on the same filler skips
     * anything the first one filled.
     */
    private final boolean[] filled;
    private final int targetColor;
    private final int newColor;
    private int tolerance = 0;
    private final Queue<int[]> runs = new ArrayDeque<int[]>();

    public QueueLinearFloodFiller(Bitmap image, Bitmap mask, int targetColor, int newColor) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.targetColor = targetColor;
        this.newColor = newColor;
        maskPixels = new int[width * height];
        // The mask must be at least as large as the image, or getPixels throws.
        mask.getPixels(maskPixels, 0, width, 0, 0, width, height);
        pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        filled = new boolean[width * height];
    }

    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    public void floodFill(int x, int y) {
        if (!fillable(x, y)) {
            return;
        }
        fillRun(x, y);
        while (!runs.isEmpty()) {
            int[] run = runs.remove(); // left, right, y
            // Only the run's own columns are scanned, never left - 1 or right + 1, so pixels that
            // touch only at a corner are not joined.
            for (int row = run[2] - 1; row <= run[2] + 1; row += 2) {
                for (int i = run[0]; i <= run[1]; i++) {
                    if (fillable(i, row)) {
                        fillRun(i, row);
                    }
                }
            }
        }
        // The whole snapshot from construction is written back, which overwrites any changes made
        // to image since then.
        image.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Fills the whole run of fillable pixels through (x, y) and queues it. */
    private void fillRun(int x, int y) {
        int left = x;
        while (fillable(left - 1, y)) {
            left--;
        }
        int right = x;
        while (fillable(right + 1, y)) {
            right++;
        }
        for (int i = left; i <= right; i++) {
            filled[y * width + i] = true;
            pixels[y * width + i] = newColor;
        }
        runs.add(new int[] { left, right, y });
    }

    private boolean fillable(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height || filled[y * width + x]) {
            return false;
        }
        int c = maskPixels[y * width + x];
        // Every channel, alpha included, may differ by at most tolerance: with 30 against white,
        // 225 passes and 224 fails.
        return Math.abs(Color.alpha(c) - Color.alpha(targetColor)) <= tolerance
                && Math.abs(Color.red(c) - Color.red(targetColor)) <= tolerance
                && Math.abs(Color.green(c) - Color.green(targetColor)) <= tolerance
                && Math.abs(Color.blue(c) - Color.blue(targetColor)) <= tolerance;
    }
}
