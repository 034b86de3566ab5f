/*
 * Supplies grid cells for ColoringGallery. Each cell comes from the list of maps with "id",
 * "title" and "thumb_url" keys. A cell shows the title, loads its thumbnail through AQuery, and
 * stores the three values in its tag as "id;title;thumb;" for the gallery's click handler to
 * split.
 */
package com.raltavia.elves;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.HashMap;

public class ColoringGalleryAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so every new adapter replaces it with an inflater from its own activity.
     */
    private static LayoutInflater inflater = null;
    private AQuery aq;

    public ColoringGalleryAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the map at that position.
     */
    public Object getItem(int position) {
        return position;
    }


    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Reuses a recycled cell when one is given. The title, tag and image below are always
        // rewritten, so no values remain from its previous row.
        if (convertView == null)
            vi = inflater.inflate(R.layout.color_pages_grid_item, null);
        aq = new AQuery(vi);
        TextView title = (TextView) vi.findViewById(R.id.colorPageName);
        ImageView thumb_image = (ImageView) vi.findViewById(R.id.list_image);
        HashMap<String, String> page = data.get(position);
        title.setText(page.get(ColoringGallery.KEY_TITLE));
        // The field order here must match the split in ColoringGallery's click listener.
        vi.setTag(page.get(ColoringGallery.KEY_ID) + ";" + page.get(ColoringGallery.KEY_TITLE) + ";" + page.get(ColoringGallery.KEY_THUMB_URL) + ";");
        // AQuery arguments: no memory cache, file cache on, decode to a width of 256, no fallback,
        // no preset, no animation, and a 1.0 aspect ratio.
        aq.id(thumb_image).image(page.get(ColoringGallery.KEY_THUMB_URL), false, true, 256, 0, null, 0, 1.0f);
        aq = null;
        return vi;
    }
}
