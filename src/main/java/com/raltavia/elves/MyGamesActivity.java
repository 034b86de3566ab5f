/*
 * Lists the user's saved paintings from the server and lets the user view, rename, delete or share
 * each one. `onCreate` reads the app name and the first Google account, then `getMyGames` fetches
 * the list with a progress dialog. The callback fills a LazyAdapter and sets click handlers. A
 * click on an entry parses the cell tag and either starts a new painting or opens a detail dialog.
 * From that dialog, rename and delete send requests that reuse the encoded user and app name. On a
 * reply they close their dialogs and restart this activity to reload the list. Share downloads the
 * image to external storage and hands it to a share chooser.
 */
package com.raltavia.elves;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGamesActivity extends Activity {
    // Declare Variables
    ListView list;
    LazyAdapter adapter;
    /**
     * Read in `onCreate` before `getMyGames`, because every request URL built here appends it.
     */
    String appName;
    private AQuery aq;
    TextView btnBack;

    // All static variables
    static final String KEY_ID = "id";
    static final String KEY_TITLE = "title";
    static final String KEY_ARTIST = "artist";
    static final String KEY_CANVAS = "canvas";
    static final String KEY_TURN = "turn";
    static final String KEY_THUMB_URL = "thumb_url";
    /**
     * Static, so it keeps a value found by an earlier instance when a later account lookup finds
     * nothing.
     */
    private static String user_email;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mygames);
        appName = getResources().getString(R.string.str_app_for_query1);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length > 0) {
            user_email = accounts[0].name;
        }
        // This single AQuery is used for the list request, the image loads, rename, delete and
        // share downloads.
        aq = new AQuery(getBaseContext());
        getMyGames();
    }

    /**
     * Takes the painting's image URL and uses the text after its last '/' as the file name on the
     * share server. For example, "a/b/c.jpg" gives "c.jpg"; with no '/', the index is -1 and the
     * whole string is used.
     */
    public void sharePainting(final String paintId) {
        final String base_url = getResources().getString(R.string.str_share_base_url);
        int index = paintId.lastIndexOf('/');
        String fileName = paintId.substring(index + 1, paintId.length());
        File ext = Environment.getExternalStorageDirectory();
        // Every share downloads to this same file name, so each share overwrites the previous
        // file.
        File target = new File(ext, getResources().getString(R.string.str_shared_painting_jpeg_name));

        aq.download(base_url + fileName, target, new AjaxCallback<File>() {
            public void callback(String url, File file, AjaxStatus status) {
                // A failed download gives a null file, and then no chooser opens.
                if (file != null) {

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    // Starts the chooser for a result with request code 1.
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.str_share)), 1);
                }
            }
        });

    }


    /**
     * Fetches the saved paintings for the current user and app name. It then builds the list and
     * all its click handlers inside the reply callback.
     */
    public void getMyGames() {

        ProgressDialog dialog = new ProgressDialog(MyGamesActivity.this);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(R.string.str_loading);
        dialog.setMessage(getResources().getString(R.string.str_loading_saved_items));
        dialog.setIcon(R.drawable.color_line32);
        final String user = Uri.encode(user_email == null ? "" : user_email); // no Google account: no user, as uploads send
        // `user` is captured as final so the rename and delete URLs built later send the same
        // encoded value.
        final String URL = getResources().getString(R.string.str_get_my_games_url) + "&user=" + user + "&app=" + appName;

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                HashMap<String, String> map;
                ArrayList<HashMap<String, String>> gameList = new ArrayList<HashMap<String, String>>();
                // A null reply still goes on to set an empty adapter, so the list is always
                // replaced.
                if (json != null) {
                    try {
                        // `getJSONArray` throws when "myColorings" is missing, and so does a row
                        // without one of the five keys. The catch then keeps only the rows added
                        // before the error.
                        JSONArray res = json.getJSONArray("myColorings");
                        if (res != null) {
                            for (int i = 0; i < res.length(); i++) {
                                JSONObject row = res.getJSONObject(i);
                                map = new HashMap<String, String>();
                                map.put(KEY_ID, row.getString(KEY_ID));
                                map.put(KEY_TITLE, row.getString(KEY_TITLE));
                                map.put(KEY_ARTIST, row.getString(KEY_ARTIST));
                                map.put(KEY_TURN, row.getString(KEY_TURN));
                                map.put(KEY_THUMB_URL, row.getString(KEY_THUMB_URL));
                                // Set the JSON Objects into the array
                                gameList.add(map);
                            }
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }
                list = (ListView) findViewById(R.id.list);
                // Pass the results into the adapter
                adapter = new LazyAdapter(MyGamesActivity.this, gameList);
                // Set the adapter to the ListView
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // Restarts this activity and finishes the current one, which makes the list
                    // request run again and show renamed or deleted items.
                    public void reloadScreen() {
                        Intent i = new Intent(getApplicationContext(), MyGamesActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }

                    // Opens FingerPaint without the "newGame" extra, then closes this list.
                    public void newPainting() {
                        Intent i = new Intent(getApplicationContext(), FingerPaint.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }

                    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The cell tag is expected to hold at least four ';'-separated fields in
                        // the order id, image URL, date line, title. This order differs from the
                        // gallery cell tag.
                        String tag = view.getTag().toString();
                        String[] arr = tag.split(";");
                        final String paintId = arr[0];
                        String dateline = arr[2];
                        final String url = arr[1];
                        final String title = arr[3];

                        // An entry whose URL equals the "nothing saved" resource is a placeholder,
                        // so a tap starts a new painting instead of opening details.
                        if (url.equalsIgnoreCase(getResources().getString(R.string.str_nothing_saved_url))) {
                            newPainting();
                        } else {
                            // Not cancelable, so Back does not close it; only the dismiss, rename,
                            // delete and share paths close it.
                            final Dialog dialog = new Dialog(MyGamesActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setCancelable(false);

                            Rect displayRectangle = new Rect();
                            Window window = dialog.getWindow();
                            // Measures the visible display area from the dialog's window, to size
                            // the content relative to the screen.
                            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

                            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.show_photo, null);

                            // Sets a minimum size of 80% of the visible area. For example,
                            // 720x1280 gives at least 576x1024.
                            layout.setMinimumWidth((int) (displayRectangle.width() * 0.8f));
                            layout.setMinimumHeight((int) (displayRectangle.height() * 0.8f));

                            dialog.setContentView(layout);

                            // Shown before its views are filled; the text and image below appear
                            // once set and loaded.
                            dialog.show();
                            final TextView dateLine = (TextView) dialog.findViewById(R.id.paintDate);
                            ImageView painting = (ImageView) dialog.findViewById(R.id.paintingPic);
                            final TextView pTitle = (TextView) dialog.findViewById(R.id.paintTitle);
                            // Upper-cases the title with the device's default locale.
                            pTitle.setText(title.toUpperCase(Locale.getDefault()));
                            dateLine.setText(dateline);

                            aq.id(painting).image(url);

                            ImageView dismiss = (ImageView) dialog.findViewById(R.id.dismissButton);
                            dismiss.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            ImageView rename = (ImageView) dialog.findViewById(R.id.renameButton);
                            rename.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Set an EditText view to get user input
                                    AlertDialog.Builder alert = new AlertDialog.Builder(dialog.getContext());
                                    alert.setTitle(getResources().getString(R.string.str_rename));

                                    // Prefilled with the current title, on one line.
                                    final EditText input = new EditText(dialog.getContext());
                                    alert.setView(input);
                                    input.setText(title);
                                    input.setSingleLine();
                                    alert.setPositiveButton(R.string.str_rename, new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog1, int whichButton) {
                                            String value = input.getText().toString();
                                            String newTitle = "";

                                            // UTF-8 is a charset every Java platform must support,
                                            // so the catch is not reached and the title is always
                                            // encoded.
                                            try {
                                                newTitle = URLEncoder.encode(value, "utf-8");
                                            } catch (UnsupportedEncodingException e1) {
                                                e1.printStackTrace();
                                            }
                                            String s = getResources().getString(R.string.str_rename_base_url);
                                            String url = s + "&user=" + user + "&painting=" + paintId + "&title=" + newTitle + "&app=" + appName;
                                            // The dialog's title label changes at once, before the
                                            // server replies.
                                            pTitle.setText(input.getText().toString());

                                            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                                    // Any reply with a "status" key counts as success,
                                                    // whatever its value. Then both dialogs close and
                                                    // the screen reloads. A null reply, or one without
                                                    // the key, leaves the dialog open with the new title
                                                    // showing.
                                                    if (json != null) {
                                                        if (json.has("status")) {
                                                            dialog1.dismiss();
                                                            dialog.dismiss();
                                                            reloadScreen();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });

                                    alert.setNegativeButton(R.string.str_cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog1, int whichButton) {
                                                    // Canceled.
                                                    dialog1.dismiss();
                                                }
                                            });

                                    alert.show();
                                }
                            });

                            // Deletion needs a second confirmation in an AlertDialog before any
                            // request is sent.
                            ImageView delete = (ImageView) dialog.findViewById(R.id.deleteButton);
                            delete.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(dialog.getContext());
                                    alert.setTitle(R.string.str_delete);
                                    alert.setMessage(R.string.str_delete_message);

                                    alert.setPositiveButton(R.string.str_delete, new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog2, int whichButton) {
                                            String s = getResources().getString(R.string.str_delete_base_url);
                                            // Same pattern as the rename URL, without a title;
                                            // `paintId` is appended as it was parsed from the tag.
                                            String url = s + "&user=" + user + "&painting=" + paintId + "&app=" + appName;

                                            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                                    // With no reply or no "status" key, nothing happens
                                                    // and both dialogs stay open.
                                                    if (json == null || !json.has("status")) {
                                                    } else {
                                                        try {
                                                            // Success is judged only by the key being present;
                                                            // the returned value is not compared.
                                                            json.getString("status");
                                                            dialog2.dismiss();
                                                            dialog.dismiss();
                                                            reloadScreen();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });

                                    alert.setNegativeButton(R.string.str_cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog2, int which) {
                                                    // Canceled.
                                                    dialog2.dismiss();
                                                }
                                            });
                                    alert.show();
                                }
                            });

                            ImageView share = (ImageView) dialog.findViewById(R.id.share);
                            share.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Closes the detail dialog before the share download starts,
                                    // so the chooser appears over the list.
                                    dialog.dismiss();
                                    sharePainting(url);
                                }
                            });

                        }

                    }
                });

                // Returns false, so a long press is not consumed by this listener.
                list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> av, View view, int position, long id) {
                        return false;
                    }
                });

            }
        };
        // The progress dialog shows until the reply callback above runs.
        aq.progress(dialog).ajax(URL, JSONObject.class, cb);
    }
}
