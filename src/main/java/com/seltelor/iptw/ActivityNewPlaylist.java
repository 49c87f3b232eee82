package com.seltelor.iptw;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.File;

/**
 * Adds a playlist of the "type" given (LazyIPTVConstants.TYPE_PLAYLIST_*): from a file, a URL,
 * the clipboard, or empty. Returns RESULT_OK with the new playlist's "id".
 */
public class ActivityNewPlaylist extends AppCompatActivity implements View.OnClickListener, Playlist.OnLoadPlaylist {

    EditText etName, etUrl;
    CheckBox is_radio, always_updated;
    Spinner spinner_hours;
    Button btnSave;
    LinearLayout area_update;
    int mType;
    String mFileName;
    private Playlist mPlaylist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editplaylist);

        etName = (EditText) findViewById(R.id.name);
        etUrl = (EditText) findViewById(R.id.url);
        is_radio = (CheckBox) findViewById(R.id.is_radio);
        area_update = (LinearLayout) findViewById(R.id.area_update);
        always_updated = (CheckBox) findViewById(R.id.always_updated);
        spinner_hours = (Spinner) findViewById(R.id.update_hours);
        btnSave = (Button) findViewById(R.id.save);
        btnSave.setOnClickListener(this);

        FontedArrayAdapter spinnerAdapter = new FontedArrayAdapter(this, R.layout.spinner_base, R.layout.spinner_dropdown_toolbar,
                getResources().getStringArray(R.array.update_hours));
        spinner_hours.setAdapter(spinnerAdapter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.new_playlist);
        FontsHelper.setAllStylesFont(toolbar.getRootView(), 'r');
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mType = intent.getIntExtra("type", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY);
        mPlaylist = new Playlist(0, 0L, "", 0, false, this);

        int hours = intent.getIntExtra("autoupdate", 0);
        int[] hoursAr = getResources().getIntArray(R.array.update_hours_values);
        for (int i = 0; i < hoursAr.length; i++)
            if (hoursAr[i] == hours) spinner_hours.setSelection(i);
        if (savedInstanceState == null) {
            etName.setText(intent.getStringExtra("name"));
            etUrl.setText(intent.getStringExtra("url"));
            is_radio.setChecked(intent.getBooleanExtra("is_radio", false));
            always_updated.setChecked(hours > 0);
        } else {
            mFileName = savedInstanceState.getString("filename");
        }

        if (mType != LazyIPTVConstants.TYPE_PLAYLIST_URL) {
            etUrl.setVisibility(View.GONE);
            area_update.setVisibility(View.GONE);
        }
        always_updated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spinner_hours.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        spinner_hours.setVisibility(always_updated.isChecked() ? View.VISIBLE : View.GONE);

        if (mType == LazyIPTVConstants.TYPE_PLAYLIST_FILE && savedInstanceState == null) {
            Intent select = new Intent(this, ActivitySelectFile.class);
            select.putExtra("title", getResources().getString(R.string.playlist_select_file));
            select.putExtra("ext", LazyIPTVConstants.EXT_PLAYLIST);
            startActivityForResult(select, LazyIPTVConstants.RESULT_ACTIVITYNEWPLAYLIST_SELECTFILE);
        }

        FontsHelper.setStylesFont(findViewById(R.id.root));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LazyIPTVConstants.RESULT_ACTIVITYNEWPLAYLIST_SELECTFILE) {
            if (resultCode != RESULT_OK || data == null) {
                finish();
                return;
            }
            mFileName = data.getStringExtra("filename");
            if (etName.getText().toString().trim().equals(""))
                etName.setText(new File(mFileName).getName().replaceFirst("\\.[^.]*$", ""));
        }
    }

    @Override
    public void onClick(View view) {
        String name = etName.getText().toString();
        if (name.trim().equals("")) {
            Utils.ShowToast(R.string.nonanme_playlist, this);
            return;
        }
        switch (mType) {
            case LazyIPTVConstants.TYPE_PLAYLIST_FILE:
                btnSave.setEnabled(false);
                mPlaylist.readFromFile(mFileName);
                break;
            case LazyIPTVConstants.TYPE_PLAYLIST_URL:
                btnSave.setEnabled(false);
                mPlaylist.readFromUrl(etUrl.getText().toString().trim());
                break;
            case LazyIPTVConstants.TYPE_PLAYLIST_CLIPBOARD:
                btnSave.setEnabled(false);
                mPlaylist.readFromClipboard();
                break;
            default:
                finishWithPlaylist(LazyIPTVApplication.getInstance().GetDBHelperData().InsertPlaylist(name, mType, "",
                        false, is_radio.isChecked(), System.currentTimeMillis(), 0));
                break;
        }
    }

    /**
     * Saves what was read; an error or a text with no channels is told and nothing is saved.
     */
    void afterLoad(boolean err, int errorText) {
        btnSave.setEnabled(true);
        if (err) {
            Utils.ShowToast(errorText, this);
            return;
        }
        int hours = always_updated.isChecked() ? getResources().getIntArray(R.array.update_hours_values)[spinner_hours.getSelectedItemPosition()] : 0;
        long id = mPlaylist.save(mType, etName.getText().toString(), always_updated.isChecked(), is_radio.isChecked(), hours);
        if (id == 0)
            Utils.ShowToast(R.string.utils_novalidplaylists, this);
        else
            finishWithPlaylist(id);
    }

    void finishWithPlaylist(long id) {
        setResult(RESULT_OK, new Intent().putExtra("id", id));
        finish();
    }

    @Override
    public void AfterLoadFromFile(boolean err) {
        afterLoad(err, R.string.error_loading_file_playlist_reload);
    }

    @Override
    public void AfterLoadFromUrl(boolean err) {
        afterLoad(err, R.string.error_loading_playlist_reload);
    }

    @Override
    public void AfterLoadFromDB() {
    }

    @Override
    public void BeforeLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("filename", mFileName);
    }
}
