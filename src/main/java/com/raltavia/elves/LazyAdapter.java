/*
 * Binds each saved painting, a map keyed by MyGamesActivity constants, to a mygames_list_row view.
 * Each row gets three text fields, a tag that the click handler splits, and a thumbnail loaded
 * through AQuery.
 */
package com.raltavia.elves;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.HashMap;

/** The rows of a user's saved paintings; count and items as in the colouring-page gallery. */
public class LazyAdapter extends ColoringGalleryAdapter {

    /**
     * This is the caller's own list, not a copy, so later changes to that list reach getView.
     */
    private ArrayList<HashMap<String, String>> data;

    public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        super(a, d);
        data = d;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.mygames_list_row, null);
        TextView title = (TextView) vi.findViewById(R.id.title);
        TextView artist = (TextView) vi.findViewById(R.id.artist);
        TextView duration = (TextView) vi.findViewById(R.id.duration);
        ImageView thumb_image = (ImageView) vi.findViewById(R.id.list_image);
        HashMap<String, String> game = data.get(position);
        title.setText(game.get(MyGamesActivity.KEY_TITLE));
        artist.setText(game.get(MyGamesActivity.KEY_ARTIST));
        duration.setText(game.get(MyGamesActivity.KEY_TURN));
        // MyGamesActivity.onItemClick splits this on ";": paint id, url, date, title
        vi.setTag(game.get(MyGamesActivity.KEY_ID) + ";" + game.get(MyGamesActivity.KEY_THUMB_URL) + ";"
                + game.get(MyGamesActivity.KEY_TURN) + ";" + game.get(MyGamesActivity.KEY_TITLE));
        // Loads the thumbnail without the memory cache but with the file cache, scaled down to a
        // width of 256.
        new AQuery(vi).id(thumb_image).image(game.get(MyGamesActivity.KEY_THUMB_URL), false, true, 256, 0, null, 0, 1.0f);
        return vi;
    }
}
