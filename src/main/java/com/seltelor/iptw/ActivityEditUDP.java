/*
 * Shows a form for creating or editing one row of the udp table: an IP address, a port and a
 * use_default flag. When Save is pressed with the box ticked, use_default is cleared on every row
 * before this row is written, so this screen leaves at most one default row. onCreate locks the
 * checkbox when the row being edited is already the default, or when the table is empty and a new
 * row is being added, so that row is saved as the default.
 */
package com.seltelor.iptw;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class ActivityEditUDP extends AppCompatActivity implements View.OnClickListener {

    EditText etIP, etPort;
    CheckBox chUseDefault;
    /**
     * Row _id of the entry being edited; 0 means a new entry that will be inserted.
     */
    long curID;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save: {
                SQLiteDatabase database = LazyIPTVApplication.getInstance().GetDBHelperData().database;
                // Both the IP and the port must contain something other than whitespace; otherwise
                // a toast is shown and nothing is written.
                if ((etIP.getText().toString().trim().equals("")) || (etPort.getText().toString().trim().equals(""))) {
                    Utils.ShowToast(R.string.activityeditudp_empty, getApplicationContext());
                } else {
                    if (chUseDefault.isChecked()) {
                        // Clearing every row first, before the write below, leaves this row as the
                        // only one with use_default = 1.
                        database.execSQL("UPDATE udp SET use_default=0");
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("ip", etIP.getText().toString());
                    // The port is stored as the raw text of the field, without parsing it as a
                    // number.
                    cv.put("port", etPort.getText().toString());
                    cv.put("use_default", (chUseDefault.isChecked())?1:0);
                    if (curID > 0) {
                        database.update("udp", cv, "_id=" + curID, null);
                    } else {
                        database.insert("udp", null, cv);
                    }
                    setResult(RESULT_OK, null);
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editudp);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            FontsHelper.setAllStylesFont(toolbar.getRootView(), 'r');
        }
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // The extras may be null, which is treated the same as having no "id", that is, as a new
        // entry.
        if (extras != null && extras.containsKey("id")) {
            curID = extras.getLong("id");
            actionBar.setTitle(R.string.udp_edit);
        } else {
            curID = 0L;
            actionBar.setTitle(R.string.udp_new);
        }

        etIP = (EditText) findViewById(R.id.ip);
        etPort = (EditText) findViewById(R.id.port);
        chUseDefault = (CheckBox) findViewById(R.id.use_default);

        ((Button) findViewById(R.id.save)).setOnClickListener(this);

        // The enabled state is restored as well, because it comes from the database and is not
        // worked out again on recreation.
        if (savedInstanceState != null) {
            etIP.setText(savedInstanceState.getString("ip"));
            etPort.setText(savedInstanceState.getString("port"));
            chUseDefault.setChecked(savedInstanceState.getBoolean("default"));
            chUseDefault.setEnabled(savedInstanceState.getBoolean("default_enabled"));
        } else {
            // The row count is read only to decide whether a new entry is the first one.
            int items = 0;
            Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery("SELECT count(*) FROM udp", null);
            if (cursor.moveToFirst()) items = cursor.getInt(0);
            cursor.close();

            etIP.setText("");
            etPort.setText("");
            if (curID > 0) {
                cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery("SELECT * FROM udp WHERE _id=" + curID, null);
                if (cursor.moveToFirst()) {
                    etIP.setText(cursor.getString(cursor.getColumnIndex("ip")));
                    etPort.setText(cursor.getString(cursor.getColumnIndex("port")));
                    boolean isDefault = (cursor.getInt(cursor.getColumnIndex("use_default")) == 1);
                    chUseDefault.setChecked(isDefault);
                    // A row that is already the default cannot be un-ticked here, so editing it
                    // cannot leave the table without a default.
                    if (isDefault) {
                        chUseDefault.setEnabled(false);
                    }
                }
                cursor.close();
            } else if (items == 0) {
                chUseDefault.setChecked(true);
                chUseDefault.setEnabled(false);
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
        bundle.putString("ip", etIP.getText().toString());
        bundle.putString("port", etPort.getText().toString());
        bundle.putBoolean("default", chUseDefault.isChecked());
        // Saving the enabled flag keeps the checkbox locked after recreation.
        bundle.putBoolean("default_enabled", chUseDefault.isEnabled());
    }
}
