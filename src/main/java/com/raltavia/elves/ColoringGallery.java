/*
 * Fetches the coloring-page catalogue from a server and shows it as a thumbnail grid; tapping a
 * thumbnail opens FingerPaint on that page. `onCreate` finds a Google account name and then calls
 * `getColoringPages`. That method builds the query URL and sends it through AQuery while a
 * progress dialog shows. Its callback turns the JSON rows into maps, hands them to
 * ColoringGalleryAdapter, and wires the grid's click listener. The listener reads back the
 * "id;title;thumb;" tag the adapter sets on each cell.
 */
package com.raltavia.elves;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColoringGallery extends Activity {
    // All static variables
    static final String KEY_ID = "id";
    static final String KEY_TITLE = "title";
    static final String KEY_ARTIST = "artist";
    static final String KEY_CANVAS = "canvas";
    static final String KEY_TURN = "turn";
    static final String KEY_THUMB_URL = "thumb_url";
    /**
     * Static, so a value found by an earlier instance stays even if a later lookup finds no
     * account.
     */
    private static String user_email;

    private AQuery aq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_layout);
        // Uses the first Google account. With no account, user_email is left as it was and may
        // stay null.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length > 0) {
            user_email = accounts[0].name;
        }
        aq = new AQuery(getBaseContext());
        getColoringPages();
    }

    public void getColoringPages() {
        ProgressDialog dialog = new ProgressDialog(ColoringGallery.this);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(R.string.str_loading);
        dialog.setMessage(getResources().getString(R.string.str_loading_coloring_page));
        dialog.setIcon(R.drawable.color_line32);
        final String appName = getResources().getString(R.string.str_app_for_query1);
        // A null user is sent as an empty `user` parameter. Only the email is URI-encoded;
        // `appName` is appended as read from resources.
        final String URL = getResources().getString(R.string.str_mygames_base_url) + "&user=" + Uri.encode(user_email == null ? "" : user_email) + "&app=" + appName;
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                HashMap<String, String> map;
                ArrayList<HashMap<String, String>> pageList = new ArrayList<HashMap<String, String>>();
                // A null reply (a failed request) still reaches the grid setup below, with an
                // empty list, so the grid is always given an adapter.
                if (json != null) {
                    try {
                        // `getJSONArray` throws if "coloringPages" is absent. A bad row also
                        // throws partway through, and then the grid shows only the rows parsed
                        // before it.
                        JSONArray res = json.getJSONArray("coloringPages");
                        if (res != null) {
                            for (int i = 0; i < res.length(); i++) {
                                JSONObject row = res.getJSONObject(i);
                                map = new HashMap<String, String>();
                                map.put(KEY_ID, row.getString(KEY_ID));
                                map.put(KEY_TITLE, row.getString(KEY_TITLE));
                                map.put(KEY_THUMB_URL, row.getString(KEY_THUMB_URL));
                                pageList.add(map);
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                GridView list = (GridView) findViewById(R.id.grid_view);
                ColoringGalleryAdapter adapter = new ColoringGalleryAdapter(ColoringGallery.this, pageList);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tag is built by ColoringGalleryAdapter as "id;title;thumb;". `split`
                        // drops the trailing empty field, so for example "7;Cat;c.png;" gives
                        // three items: "7", "Cat" and "c.png".
                        String[] arr = view.getTag().toString().split(";");
                        String paintId = arr[0];
                        String title = arr[1];
                        String url = arr[2];
                        Log.i("pID", paintId);
                        Intent i1 = new Intent(getApplicationContext(), FingerPaint.class);
                        // The extra under KEY_ID is the grid position, not the parsed id.
                        i1.putExtra(KEY_ID, position);
                        i1.putExtra(KEY_TITLE, title);
                        i1.putExtra("url", url);
                        startActivity(i1);
                        // Finishes the gallery, so Back from FingerPaint does not return here.
                        finish();
                    }
                });

            }
        };
        // AQuery shows the dialog while the request runs and dismisses it when the callback fires.
        aq.progress(dialog).ajax(URL, JSONObject.class, cb);
    }

}
