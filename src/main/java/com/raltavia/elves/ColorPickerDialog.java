/*
 * Pen colour dialog with two swatches. The old panel is coloured once with the starting colour,
 * while the new panel follows every change the embedded ColorPickerView reports to onColorChanged.
 * getColor asks the view, so this class keeps no copy of the colour.
 */
package com.raltavia.elves;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/** The pen colour picker: the colour it opened with beside the colour picked so far. */
public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {

    private final ColorPickerView colorPicker;
    private final View newColorPanel;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
        setView(layout);
        setTitle(R.string.str_choose_color);
        colorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
        newColorPanel = layout.findViewById(R.id.new_color_panel);
        layout.findViewById(R.id.old_color_panel).setBackgroundColor(initialColor);
        // The listener is set before setColor because setColor reports its colour at once; in the
        // other order the new panel would stay blank until the first touch.
        colorPicker.setOnColorChangedListener(this);
        colorPicker.setColor(initialColor);
    }

    public void onColorChanged(int color) {
        newColorPanel.setBackgroundColor(color);
    }

    public void setAlphaSliderVisible(boolean visible) {
        colorPicker.setAlphaSliderVisible(visible);
    }

    public int getColor() {
        return colorPicker.getColor();
    }
}
