/*
 * Shows a form for creating or editing one row of the tvprogram_source table: a name, a URL, a
 * comment, an active flag and a time shift. onCreate chooses between edit and new mode from the
 * optional "id" extra, then fills the fields from saved state or from the database row. onClick
 * writes the row, marks it as the default source when no default exists yet, and then asks the TV
 * program helper to check the default source.
 */
package com.seltelor.iptw;

import android.content.ContentValues;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class ActivityEditTVProgramSource extends AppCompatActivity implements View.OnClickListener {

    EditText etName, etUrl, etComment;
    CheckBox cbIsActive;
    /**
     * Row _id of the source being edited; 0 means a new source that will be inserted.
     */
    long curID;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save:
                // Only the name is required here; the URL and the comment may be empty.
                if (etName.getText().toString().trim().equals("")) {
                    Utils.ShowToast(R.string.activityedittvsource_empty, getApplicationContext());
                } else {
                    ContentValues cv = new ContentValues();
                    // A value of -1 from GetDefaultIDTVProgramSource marks this row as the
                    // default, so the first source saved gets use_default = 1.
                    if (LazyIPTVApplication.getInstance().GetDBHelperTVProgram().GetDefaultIDTVProgramSource() == -1) {
                        cv.put("use_default", 1);
                    }
                    cv.put("name", etName.getText().toString());
                    cv.put("url", etUrl.getText().toString());
                    cv.put("comments", etComment.getText().toString());
                    cv.put("is_active", cbIsActive.isChecked() ? 1 : 0);
                    // Unlike playlist items, the shift is stored with the same sign that the
                    // spinner shows.
                    cv.put("shift", timeShift);
                    if (curID > 0) {
                        LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database.update("tvprogram_source", cv, "_id=" + curID, null);
                    } else {
                        LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database.insert("tvprogram_source", null, cv);
                    }
                    // This runs after the insert or update, so the check sees the row that was
                    // just written.
                    LazyIPTVApplication.getInstance().GetDBHelperTVProgram().CheckDefaultSource();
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
        setContentView(R.layout.activity_edittvprogramsource);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            FontsHelper.setAllStylesFont(toolbar.getRootView(), 'r');
        }
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.edit_playlist);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // The extras may be missing entirely, so they are null-checked before the "id" lookup.
        if (extras != null && extras.containsKey("id")) {
            curID = extras.getLong("id");
            // This title replaces the one set just above, according to the mode.
            actionBar.setTitle(R.string.edit_sourcetv);
        } else {
            curID = 0L;
            actionBar.setTitle(R.string.new_sourcetv);
        }

        etName = (EditText) findViewById(R.id.name);
        etUrl = (EditText) findViewById(R.id.url);
        etComment = (EditText) findViewById(R.id.comment);
        cbIsActive = (CheckBox) findViewById(R.id.is_active);

        // timeshift
        ArrayAdapter<Integer> timeshiftAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, LazyIPTVConstants.TIME_SHIFT_VALUES);
        timeshiftAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerShift = (Spinner) findViewById(R.id.timeshift);
        spinnerShift.setAdapter(timeshiftAdapter);
        spinnerShift.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                timeShift = LazyIPTVConstants.TIME_SHIFT_VALUES[position];
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ((Button) findViewById(R.id.save)).setOnClickListener(this);
        // Restored state covers every field, including the active flag and the shift, and skips
        // the database read.
        if (savedInstanceState != null) {
            etName.setText(savedInstanceState.getString("name"));
            etUrl.setText(savedInstanceState.getString("url"));
            etComment.setText(savedInstanceState.getString("comment"));
            cbIsActive.setChecked(savedInstanceState.getBoolean("is_active"));
            setShift(savedInstanceState.getInt("shift"));
        } else {
            etName.setText("");
            etUrl.setText("");
            // Loads the existing row; the checkbox is ticked only when is_active is exactly 1.
            if (curID > 0) {
                Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database.rawQuery("SELECT * FROM tvprogram_source WHERE _id=" + curID, null);
                if (cursor.moveToFirst()) {
                    etName.setText(cursor.getString(cursor.getColumnIndex("name")));
                    etUrl.setText(cursor.getString(cursor.getColumnIndex("url")));
                    etComment.setText(cursor.getString(cursor.getColumnIndex("comments")));
                    cbIsActive.setChecked((cursor.getInt(cursor.getColumnIndex("is_active")) == 1));
                    setShift(cursor.getInt(cursor.getColumnIndex("shift")));
                }
                cursor.close();
            } else {
                // A new source starts at shift 0; an edited one takes its shift from the row
                // above.
                setShift(0);
            }
        }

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
        bundle.putString("comment", etComment.getText().toString());
        // The active flag is saved as a boolean, while the database stores it as 1 or 0.
        bundle.putBoolean("is_active", cbIsActive.isChecked());
        bundle.putInt("shift", timeShift);
    }

    Spinner spinnerShift;
    int timeShift;

    /**
     * Maps a shift in -9..9 to spinner position shift + 9; values outside that range select
     * position 9 without changing timeShift.
     */
    public void setShift(int shift) {
        if ((shift < -9) || (shift > 9)) {
            spinnerShift.setSelection(9);
        } else {
            spinnerShift.setSelection(shift +9);
            timeShift = shift;
        }
    }

}
