/*
 * Holds the colour as HSV plus a separate alpha byte, draws three touch areas from that state and
 * changes the state from touches. The areas are rebuilt from the view size on every call, so they
 * follow resizes and the alpha switch. Every change goes through changed, which sends the composed
 * ARGB colour to the listener and redraws.
 */
package com.raltavia.elves;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by touch: saturation across and value down the square, hue down the bar
 * beside it and, when the alpha slider is visible, opacity along the bar below.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Bar thickness is 30 density-independent pixels, for example 60 px at density 2.
     */
    private final float bar;
    private final float[] hsv = new float[3];
    private int alpha = 0xff;
    private boolean alphaSliderVisible = false;
    /**
     * The area chosen on ACTION_DOWN; later moves in the same gesture keep adjusting it, clamped,
     * even outside it.
     */
    private RectF touched;
    private OnColorChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar = 30 * context.getResources().getDisplayMetrics().density;
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(2);
        marker.setColor(Color.DKGRAY);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        invalidate();
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
        changed();
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    private RectF alphaRect() {
        return alphaSliderVisible ? new RectF(0, getHeight() - bar, getWidth(), getHeight()) : null;
    }

    private RectF hueRect() {
        return new RectF(getWidth() - bar, 0, getWidth(), svRect().bottom);
    }

    private RectF svRect() {
        // A 0.3-bar gap separates the square from the bars. With bar 60 on a 600-px-wide view, the
        // square ends at x 522 and the hue bar starts at 540.
        return new RectF(0, 0, getWidth() - bar * 1.3f, getHeight() - (alphaSliderVisible ? bar * 1.3f : 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF sv = svRect();
        int hue = Color.HSVToColor(new float[] { hsv[0], 1, 1 });
        // White-to-hue across is multiplied by white-to-black down: the left edge is greys, the
        // top-right corner is the pure hue and the bottom edge is black.
        paint.setShader(new ComposeShader(
                new LinearGradient(sv.left, 0, sv.right, 0, Color.WHITE, hue, Shader.TileMode.CLAMP),
                new LinearGradient(0, sv.top, 0, sv.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP),
                PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(sv, paint);
        canvas.drawCircle(sv.left + hsv[1] * sv.width(), sv.top + (1 - hsv[2]) * sv.height(), bar / 4, marker);

        RectF h = hueRect();
        // Seven stops run from hue 360 down to 0 in 60-degree steps, so red is at both ends and
        // hue h lies (1 - h/360) of the way down; hue 120 is the fifth stop, two thirds down.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1, 1 });
        }
        paint.setShader(new LinearGradient(0, h.top, 0, h.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(h, paint);
        float y = h.top + (1 - hsv[0] / 360f) * h.height();
        canvas.drawRect(h.left, y - 2, h.right, y + 2, marker);

        RectF a = alphaRect();
        if (a != null) {
            int opaque = Color.HSVToColor(hsv);
            // Clearing the alpha byte gives the same colour fully transparent, so the bar fades in
            // from the left.
            paint.setShader(new LinearGradient(a.left, 0, a.right, 0, opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(a, paint);
            float x = a.left + alpha / 255f * a.width();
            canvas.drawRect(x - 2, a.top, x + 2, a.bottom, marker);
        }
        paint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            RectF a = alphaRect();
            // A touch outside every area leaves touched null; returning false for ACTION_DOWN
            // means the rest of that gesture is not delivered here.
            touched = svRect().contains(x, y) ? svRect() : hueRect().contains(x, y) ? hueRect()
                    : a != null && a.contains(x, y) ? a : null;
        }
        if (touched == null) {
            return false;
        }
        float across = clamp((x - touched.left) / touched.width());
        float down = clamp((y - touched.top) / touched.height());
        // RectF.equals compares coordinates, so the stored area matches a freshly built rectangle
        // of the same size.
        if (touched.equals(svRect())) {
            hsv[1] = across;
            // Value grows upward: the bottom edge gives 0, which is black at any hue.
            hsv[2] = 1 - down;
        } else if (touched.equals(hueRect())) {
            hsv[0] = (1 - down) * 360f;
        } else {
            // The middle of the bar gives round(0.5 * 255) = 128, which is 0x80.
            alpha = Math.round(across * 255);
        }
        changed();
        return true;
    }

    private static float clamp(float f) {
        return Math.max(0, Math.min(1, f));
    }

    private void changed() {
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
        invalidate();
    }
}
