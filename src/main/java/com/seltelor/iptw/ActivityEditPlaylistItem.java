/*
 * Shows a form for creating or editing one row of the playlist_items table: a name, a stream URL
 * and a time shift picked from a spinner. onCreate decides the mode from the intent extras, fills
 * the fields from saved state, from a shared text intent or from the existing row, and onClick
 * validates the fields and inserts or updates the row. A text/plain share first asks the user to
 * pick a target playlist through a dialog, and cancelling that dialog closes the screen. The time
 * shift is kept in the timeShift field, which the spinner listener and setShift write and which
 * onClick and onSaveInstanceState read.
 */
package com.seltelor.iptw;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class ActivityEditPlaylistItem extends AppCompatActivity implements View.OnClickListener {

    EditText etName, etUrl;
    /**
     * Row _id of the item being edited; 0 means a new item, so onClick inserts instead of
     * updating.
     */
    long curID;
    /**
     * Playlist the item belongs to; it comes from the "id_playlist" extra or, for a share, from
     * the playlist chosen in the dialog.
     */
    long curIDPlaylist;

    /**
     * Shows the playlist string followed by the name of curIDPlaylist as the toolbar subtitle; it
     * runs at the end of onCreate and again after a playlist is chosen in the share dialog.
     */
    public void ShowPlaylistInfo() {
        getSupportActionBar().setSubtitle(getResources().getString(R.string.playlist) + LazyIPTVApplication.getInstance().GetDBHelperData().GetPlaylistName(curIDPlaylist));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save:
                // Both fields must contain something other than whitespace; otherwise a toast is
                // shown and the screen stays open.
                if (((etName.getText().toString().trim().equals("")) || (etUrl.getText().toString().trim().equals("")))) {
                    Utils.ShowToast(R.string.activityeditplaylistitem_empty, getApplicationContext());
                } else {
                    ContentValues cv = new ContentValues();
                    // The name is stored exactly as typed, while the URL is trimmed, and the
                    // channel id and stream type are looked up from these same texts.
                    cv.put("name", etName.getText().toString());
                    cv.put("url", etUrl.getText().toString().trim());
                    cv.put("base_id_channel", LazyIPTVApplication.getInstance().GetDBHelperChannels().getBaseIDChannel(etName.getText().toString()));
                    cv.put("type_stream", LazyIPTVApplication.getInstance().GetDBHelperData().GetTypeStream(etUrl.getText().toString()));
                    // The shift is stored with its sign inverted, so a spinner value of 2 is
                    // written as -2; onCreate negates it again when loading the row.
                    cv.put("shift", -timeShift);
                    // id_playlist is written only on insert, so editing an existing item never
                    // moves it to another playlist.
                    if (curID > 0) {
                        LazyIPTVApplication.getInstance().GetDBHelperData().database.update("playlist_items", cv, "_id=" + curID, null);
                    } else {
                        cv.put("id_playlist", curIDPlaylist);
                        LazyIPTVApplication.getInstance().GetDBHelperData().database.insert("playlist_items", null, cv);
                    }
                    // RESULT_OK tells the caller that a row was written; leaving through the home
                    // button finishes without setting it.
                    setResult(RESULT_OK, null);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editplaylistitem);

        String curTitle = "";
        String curURL = "";
        final String action = getIntent().getAction();
        // Handles text shared from another app: the subject becomes the default title and the text
        // is searched for a URL.
        if (Intent.ACTION_SEND.equals(action) && getIntent().getType() != null) {
            if ("text/plain".equals(getIntent().getType())) {
                curTitle = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
                if (curTitle == null) curTitle = "";
                curURL = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                if (curURL == null) {
                    curURL = "";
                } else {
                    // Everything before the first "http" becomes the title and the rest becomes
                    // the URL; for example, the text "Sports " followed by an http address gives
                    // the title "Sports". If "http" is at index 0, the subject stays as the title,
                    // and if it is missing, the whole text is used as the URL.
                    int fIndex = curURL.indexOf("http");
                    if (fIndex > -1) {
                        if (fIndex > 0) {
                            curTitle = curURL.substring(0, fIndex).trim();
                        }
                        curURL = curURL.substring(fIndex).trim();
                    }
                }

                // Покажем окно с выбором плейлиста
                UtilsDialogs.SelectPlaylist(ActivityEditPlaylistItem.this, getResources().getString(R.string.add_toplaylist), true, -1L, new UtilsDialogs.OnSelectListener() {
                    @Override
                    public void onSelect(Long IDSelected) {
                        // This callback fires after the user picks a playlist, so it replaces the
                        // value that the toolbar block below reads from the extras.
                        curIDPlaylist = IDSelected;
                        ShowPlaylistInfo();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the playlist choice closes the screen without saving
                        // anything.
                        finish();
                    }
                });
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            Bundle extras = getIntent().getExtras();
            // Bundle.getLong returns 0 when "id_playlist" is absent, as it is for a share intent,
            // until the dialog sets it.
            curIDPlaylist = extras.getLong("id_playlist");
            // The presence of an "id" extra alone selects edit mode and the matching toolbar
            // title.
            if (extras.containsKey("id")) {
                curID = extras.getLong("id");
                toolbar.setTitle(R.string.edit_playlistitem);
            } else {
                curID = 0L;
                toolbar.setTitle(R.string.new_playlistitem);
            }
            FontsHelper.setAllStylesFont(toolbar.getRootView(), 'r');
        }
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        etName = (EditText) findViewById(R.id.name);
        etUrl = (EditText) findViewById(R.id.url);

        ((Button) findViewById(R.id.save)).setOnClickListener(this);

        // timeshift
        ArrayAdapter<Integer> timeshiftAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, LazyIPTVConstants.TIME_SHIFT_VALUES);
        timeshiftAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerShift = (Spinner) findViewById(R.id.timeshift);
        spinnerShift.setAdapter(timeshiftAdapter);
        spinnerShift.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // timeShift always follows the spinner, so user changes reach onClick and
                // onSaveInstanceState.
                timeShift = LazyIPTVConstants.TIME_SHIFT_VALUES[position];
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Saved instance state takes priority over both the shared text and the database row, so
        // edits survive recreation.
        if (savedInstanceState != null) {
            etName.setText(savedInstanceState.getString("name"));
            etUrl.setText(savedInstanceState.getString("url"));
            setShift(savedInstanceState.getInt("shift"));
        } else {
            etName.setText(curTitle);
            etUrl.setText(curURL);
            setShift(0);
            // For an existing item, the database row overwrites the blank or shared defaults; if
            // no row matches, the fields stay as they are.
            if (curID > 0) {
                Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery("SELECT * FROM playlist_items WHERE _id=" + curID, null);
                if (cursor.moveToFirst()) {
                    etName.setText(cursor.getString(cursor.getColumnIndex("name")));
                    etUrl.setText(cursor.getString(cursor.getColumnIndex("url")));
                    // Negates the stored shift back into the spinner's sign convention.
                    setShift(-cursor.getInt(cursor.getColumnIndex("shift")));
                }
                cursor.close();
            }
        }

        ShowPlaylistInfo();
        FontsHelper.setStylesFont(findViewById(R.id.root));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("name", etName.getText().toString());
        bundle.putString("url", etUrl.getText().toString());
        // The shift is saved with the spinner's sign, which matches what setShift expects on
        // restore.
        bundle.putInt("shift", timeShift);
    }

    Spinner spinnerShift;
    int timeShift;

    /**
     * Maps a shift in -9..9 to spinner position shift + 9, so -9 gives 0 and 3 gives 12.
     */
    public void setShift(int shift) {
        // An out-of-range value selects position 9 and leaves timeShift unchanged, so the spinner
        // listener sets it from that position.
        if ((shift < -9) || (shift > 9)) {
            spinnerShift.setSelection(9);
        } else {
            spinnerShift.setSelection(shift +9);
            timeShift = shift;
        }
    }

}
