/*
 * Edits one stored playlist, chosen by the "id" extra: its name, URL, radio flag and
 * automatic-update settings. The form is filled from the Playlist object on first creation, or
 * from the saved instance state after recreation. The playlist's type decides whether the URL and
 * update controls are shown or editable. Saving copies the form back into the same Playlist
 * object, persists it with updateBase, and returns RESULT_OK to the caller.
 */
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class ActivityEditPlaylist extends AppCompatActivity implements View.OnClickListener {

    EditText etName, etUrl;
    TextView tvInfo;
    CheckBox is_radio, always_updated;
    Spinner spinner_hours;
    Button btnSave;
    RelativeLayout messageBox;
    LinearLayout area_update;
    /**
     * The fields set by its constructor give the form its initial values, and onClick writes the
     * edited values back into the same object.
     */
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
        
        // The spinner's labels come from update_hours, and their positions line up with
        // update_hours_values, which onClick reads when saving.
        FontedArrayAdapter spinnerAdapter = new FontedArrayAdapter(this, R.layout.spinner_base, R.layout.spinner_dropdown_toolbar,
        		getResources().getStringArray(R.array.update_hours));
        spinner_hours.setAdapter(spinnerAdapter);
        
        Bundle bParam = getIntent().getExtras();
        mPlaylist = new Playlist(LazyIPTVConstants.SOURCE_PLAYLIST, bParam.getLong("id"));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
        	setSupportActionBar(toolbar);
        	toolbar.setTitle(R.string.edit_playlist);
        	toolbar.setSubtitle(mPlaylist.mName);
        	FontsHelper.setAllStylesFont(toolbar.getRootView(), 'r');
       	}
      
        ActionBar actionBar = getSupportActionBar();
    	actionBar.setHomeButtonEnabled(true);
    	actionBar.setDisplayHomeAsUpEnabled(true);

    	
        // After recreation the user's unsaved input comes from the bundle instead of the stored
        // playlist.
        if(savedInstanceState!=null){
        	etName.setText(savedInstanceState.getString("name"));
        	etUrl.setText(savedInstanceState.getString("url"));
        	is_radio.setChecked(savedInstanceState.getBoolean("is_radio"));
        	always_updated.setChecked(savedInstanceState.getBoolean("updated"));
        	spinner_hours.setSelection(savedInstanceState.getInt("hours"));
        }else{
        	etName.setText(mPlaylist.mName);
        	etUrl.setText(mPlaylist.mUrl);
        	is_radio.setChecked(mPlaylist.mIsRadio);
        	always_updated.setChecked(mPlaylist.mAlwaysUpdated);
       
        	// playlist type decides which fields can be edited
        	switch (mPlaylist.mType) {
			// A file playlist keeps its URL read-only with no auto-update settings; clipboard and
			// empty playlists hide the URL as well. Other types stay fully editable.
			case LazyIPTVConstants.TYPE_PLAYLIST_FILE:
				etUrl.setEnabled(false);
				area_update.setVisibility(View.GONE);
				break;
			case LazyIPTVConstants.TYPE_PLAYLIST_CLIPBOARD:
			case LazyIPTVConstants.TYPE_PLAYLIST_EMPTY:
				etUrl.setVisibility(View.GONE);
				area_update.setVisibility(View.GONE);
				break;
			}
        
        	// Maps stored hours to spinner positions: 1, 2, 6, 12 and 24 go to positions 1 to 5,
        	// so 6 hours selects position 3; any other value, including 0, selects position 0.
        	switch (mPlaylist.mUpdateHours) {
        	case 1:
        		spinner_hours.setSelection(1);
        		break;
        	case 2:
        		spinner_hours.setSelection(2);
        		break;
        	case 6:
        		spinner_hours.setSelection(3);
        		break;
        	case 12:
        		spinner_hours.setSelection(4);
        		break;
        	case 24:
        		spinner_hours.setSelection(5);
        		break;
        	default:
        		spinner_hours.setSelection(0);
        		break;
        	}
        }
        
      
        // Hides the hours spinner whenever automatic updating is switched off.
        always_updated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				spinner_hours.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
        // The listener does not fire for setChecked calls made before it was attached, so the
        // initial visibility is set here from the playlist's stored flag.
        spinner_hours.setVisibility(mPlaylist.mAlwaysUpdated ? View.VISIBLE : View.GONE);
               
        FontsHelper.setStylesFont(findViewById(R.id.root));
        
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        	case R.id.save:
        		// A name that is empty or only whitespace is rejected with a toast; an accepted
        		// name is stored untrimmed.
        		if(!etName.getText().toString().trim().equals("")){
        			mPlaylist.mName = etName.getText().toString();
        			mPlaylist.mUrl = etUrl.getText().toString();
        			mPlaylist.mIsRadio = is_radio.isChecked();
        			mPlaylist.mAlwaysUpdated = always_updated.isChecked();
        			// Reverses the mapping used when the form was filled, so spinner position 3
        			// stores the value at index 3 of update_hours_values.
        			int [] hoursAr = getResources().getIntArray(R.array.update_hours_values);
        			mPlaylist.mUpdateHours = hoursAr[spinner_hours.getSelectedItemPosition()];
        			
        			// Persists the edited playlist, then signals success so the caller can
        			// refresh.
        			mPlaylist.updateBase();
        			setResult(RESULT_OK, new Intent());
        			finish();
        		}else{
        			Utils.ShowToast(R.string.nonanme_playlist,getApplicationContext());
        		}
        		break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            default:
                result= super.onOptionsItemSelected(item);
        }
        return result;
    }
	
    @Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// These keys must match the ones read in onCreate's restore branch.
		out.putString("name", etName.getText().toString());
		out.putString("url", etUrl.getText().toString());
		out.putBoolean("is_radio", is_radio.isChecked());
		out.putBoolean("updated", always_updated.isChecked());
		out.putInt("hours", spinner_hours.getSelectedItemPosition());
	}
}
