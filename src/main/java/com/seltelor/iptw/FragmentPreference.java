/*
 * Builds the settings screen from the preferences XML and attaches an action to each entry: the
 * channel-switcher checkbox, backup, restore, the UDP screen, clearing the image cache, packing
 * the program-guide database, choosing the default video app, rating the app and parental control.
 * onCreate calls initPreference, which loads the XML before any findPreference lookup. Results
 * come back through onActivityResult. The overlay request code there turns the channel switcher on
 * once the permission has been granted, and the backup and restore codes are handed to the
 * superclass. refreshPCPassword runs at the end of initPreference and after each successful
 * password dialog, so the reset-password summary matches whether a password is saved.
 */
package com.seltelor.iptw;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.io.File;

public class FragmentPreference extends PreferenceFragment {

	/**
	 * Request code for the overlay-permission screen. It shares one switch in onActivityResult
	 * with the backup and restore codes, so it must differ from both of them.
	 */
	static final int RESULT_ACTIVITY_OVERLAY = 1;

    public static FragmentPreference newInstance() 
    {
        return new FragmentPreference();
    }
    public void initPreference() {
        // Declared final so the listeners below can read it. The channel-switcher listener reads
        // ChannelSwitcher at the moment of the change, not at setup time.
        final Settings mSettings = LazyIPTVApplication.getInstance().GetSettings();
        // Must run before every findPreference call below. Without it the lookups return null and
        // the first setChecked or listener setup throws.
        addPreferencesFromResource(R.xml.preferences);
        
        //CHANNEL SWITCHER
        CheckBoxPreference channelswitcher = (CheckBoxPreference) findPreference("set_channelswitcher");
        // The box shows checked only when the stored setting is on and the overlay permission is
        // present. A stored "on" with the permission revoked therefore shows unchecked.
        channelswitcher.setChecked((UtilsPlayer.hasPermissionOverlay(getActivity()) &&
	        		mSettings.ChannelSwitcher));
		channelswitcher.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The stored ChannelSwitcher value is tested here, not newValue. The permission
				// request is reached only when that value is off and the overlay permission is
				// missing. In every other case, and below Android M, the change is accepted.
				if (!mSettings.ChannelSwitcher&&(!UtilsPlayer.hasPermissionOverlay(getActivity()))) 
	        	{
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) 
			        {
			            if (!android.provider.Settings.canDrawOverlays(getActivity())) 
			            {
	                        //If the draw over permission is not available open the settings screen
	                        //to grant the permission.
			                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 
			                		Uri.parse("package:" + getActivity().getPackageName()));
			                // Started from the fragment, so the result comes to this fragment's
			                // onActivityResult under RESULT_ACTIVITY_OVERLAY. Returning false
			                // vetoes the change, and the box stays unchecked until that result
			                // arrives.
			                startActivityForResult(intent, RESULT_ACTIVITY_OVERLAY);
	        				return false;
			            }
			        }
	        		return true;
	        	}
	        	else
	        		return true;
			}
		});        
        
        
        //ABOUT
        Preference about = findPreference("set_about");
        // The summary line shows the string returned by Utils.getCurrentVersion.
        about.setSummary(Utils.getCurrentVersion(getActivity()));
        
        //BACKUP
        Preference backup = findPreference("set_backup");
        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), ActivitySelectFile.class);
				intent.putExtra("title", getResources().getString(R.string.setting_backup));
				intent.putExtra("action", getResources().getString(R.string.doit));
				// Started from the activity, not the fragment, so the result goes to the
				// activity's onActivityResult. Backup and restore are the request codes listed in
				// this fragment's onActivityResult.
				getActivity().startActivityForResult(intent, LazyIPTVConstants.RESULT_ACTIVITYPREFERENCE_BACKUP);
				return true;
			}
		});
        //RESTORE
        Preference restore = findPreference("set_restore");
        restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), ActivitySelectFile.class);
				intent.putExtra("title", getResources().getString(R.string.setting_restore));
				// Unlike backup, restore sends an "ext" extra carrying the backup extension and no
				// "action" extra.
				intent.putExtra("ext", LazyIPTVConstants.BACKUP_EXT);
				getActivity().startActivityForResult(intent, LazyIPTVConstants.RESULT_ACTIVITYPREFERENCE_RESTORE);
				return true;
			}
		});
        
        //UDP
        Preference udp = findPreference("set_udp");
        udp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), ActivityUDP.class);
				// Plain startActivity: no result is expected from the UDP screen.
				startActivity(intent);
				return true;
			}
		});
        
        //CLEAR IMAGES CACHE
        Preference clearimages = findPreference("set_clearimages");
        clearimages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Nothing is deleted until the user confirms. All deletion happens in
				// PositiveClick.
				UtilsDialogs.DialogYesNo(getActivity(), 
						R.string.setting_clearcacheimages, 
						R.string.setting_clearcacheimages_summary, 
						R.string.clean,
						new UtilsDialogs.OnDialogInputListener() {
					
					@Override
					public void PositiveClick(String name) {
						// Deletes only the entries directly inside the directory, then the
						// directory itself. File.delete reports failure by returning false, so a
						// non-empty subdirectory would leave the directory in place without any
						// error.
						File dir = new File(getActivity().getCacheDir(), "picasso-cache");
						if (dir.exists())
					    {
					        File files[] = dir.listFiles();
					        for (File file : files)
					        	file.delete();
					        dir.delete();
					    }						
					}
					
					@Override
					public void NegativeClick() {
					}
				});

				return true;
			}
		});

        //DB PACK
        Preference dbpack = findPreference("set_dbpack");
        dbpack.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                UtilsDialogs.DialogYesNo(getActivity(),
                        R.string.setting_dbpack,
                        R.string.setting_dbpack_summary,
                        R.string.clean,
                        new UtilsDialogs.OnDialogInputListener() {

                            @Override
                            public void PositiveClick(String name) {
                                final DBHelperEPG dbHelper = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
                                // Packing starts only while the program-guide helper is not
                                // locked. Otherwise a toast is shown and nothing runs.
                                if (!dbHelper.IsLocked()) {
                                    final ProgressDialog pd = new ProgressDialog(getActivity());
                                    pd.setMessage(getActivity().getResources().getString(R.string.processed));

                                    // PackDB runs on a background thread. onPreExecute shows the
                                    // progress dialog on the UI thread before the work starts, and
                                    // onPostExecute dismisses it afterwards.
                                    new AsyncTask<Void, Void, Void>() {

                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            dbHelper.PackDB();
                                            return null;
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            pd.show();
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);
                                            // dismiss can throw once the dialog's window is no
                                            // longer attached, for example after the activity has
                                            // gone. That exception is swallowed here.
                                            try {
                                                pd.dismiss();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }.execute();
                                } else{
                                    Utils.ShowToast(R.string.utils_notfortvprogramupdate, getActivity());
                                }
                            }

                            @Override
                            public void NegativeClick() {
                            }
                        });

                return true;
            }
        });

        //DEFAULT APPLICATION PLAY VIDEO
        ListPreference defapp = (ListPreference) findPreference("set_video_default");
        // This entry is null-checked, so the screen still builds when the XML has no
        // set_video_default. The other lookups have no such check.
        if (defapp!=null)
        {
        	Settings settings = LazyIPTVApplication.getInstance().GetSettings();
        	// An empty MXPlayerPackage selects the set_def_video entries. Any other value selects
        	// set_def_video_mx. Only the entries change; the entry values come from the XML.
        	defapp.setEntries((settings.MXPlayerPackage.equals(""))?
        			getResources().getStringArray(R.array.set_def_video):
        				getResources().getStringArray(R.array.set_def_video_mx));
        	
        	// VideoDefault is 1-based and setValueIndex is 0-based, so VideoDefault 1 selects
        	// index 0. A VideoDefault below 1, or above the number of entry values, gives an index
        	// outside the array.
        	defapp.setValueIndex(settings.VideoDefault-1);
        }
        
        //RATE APP
        Preference rateapp = findPreference("set_rate");
        rateapp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Rater.GoRate(preference.getContext());
				return true;
			}
		});
        
        //============================PARENTAL CONTROL=====================================        
        final CheckBoxPreference checkboxPref = (CheckBoxPreference) getPreferenceManager().findPreference("set_parentalcontorl_enable");
        checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {  
            public boolean onPreferenceChange(final Preference preference, Object newValue) {  
                // newValue is the Boolean the checkbox is changing to, so the text "false" means
                // the user is unchecking the box.
                if (newValue.toString().equals("false")) //Try to disable function
                {
                	// Disabling requires the password dialog. On success the settings are reread.
                	// On cancel the box is re-checked and "enabled" is saved again, because
                	// returning true below has already stored the unchecked state.
                	UtilsDialogs.DialogParentalControlCheckPass(preference.getContext(), 
                			new UtilsDialogs.OnCheckPasswordListener() {

                        @Override
                        public void onPasswordOk() {
                            LazyIPTVApplication.getInstance().GetSettings().ReadSetting();
                            refreshPCPassword();
                        }

                                @Override
                                public void onCancel() {
                                    checkboxPref.setChecked(true);
                                    Settings.saveEnableParentalControl(preference.getContext(), true);
                                }
                            });                	
                } else //Try to enable function
                {
                	// Enabling asks for a new password only when none is saved. With a saved
                	// password the box turns on with no dialog. Cancelling the new-password dialog
                	// unchecks the box again.
                	if (!LazyIPTVApplication.getInstance().GetSettings().hasSavedPassParentalControl())
                		UtilsDialogs.DialogParentalControlNewPass(
                				getActivity(), 
            				new UtilsDialogs.OnRetypePasswordListener() {

	            				@Override
	            				public void onPasswordSet(String password) {
	            					Settings.savePassParentalControl(preference.getContext(), password);
	            					LazyIPTVApplication.getInstance().GetSettings().ReadSetting();
	            					LazyIPTVApplication.getInstance().GetSettings().setCurrentParentalControl(false);
	            					refreshPCPassword();
	            				}

	                            @Override
	                            public void onCancel() {
	                                checkboxPref.setChecked(false);
	                            }
                			});
                }               
                // Runs on every change in either direction. Returning true lets the new checked
                // state be stored, and the dialog callbacks above may later revert it.
                LazyIPTVApplication.getInstance().GetSettings().setCurrentParentalControl(false);
                return true;
            }
        });

        //Reset password
        Preference reset_pass = findPreference("set_parentalcontrol_reset_pass");
        reset_pass.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {      	 
			
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				// Opens the new-password dialog with no check of the old password. On success the
				// password is saved, the settings are reread and the summary is refreshed. Cancel
				// changes nothing.
				UtilsDialogs.DialogParentalControlNewPass(
        				getActivity(), 
    				new UtilsDialogs.OnRetypePasswordListener() {

        				@Override
        				public void onPasswordSet(String password) {
        					Settings.savePassParentalControl(preference.getContext(), password);
        					LazyIPTVApplication.getInstance().GetSettings().ReadSetting();
        					refreshPCPassword();
        				}

                        @Override
                        public void onCancel() {

                        }
        			});
				return true;
			}
		});
        // Sets the initial summary from the saved-password state.
        refreshPCPassword();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) { 
	      case LazyIPTVConstants.RESULT_ACTIVITYPREFERENCE_BACKUP:
	      case LazyIPTVConstants.RESULT_ACTIVITYPREFERENCE_RESTORE: { 
	        	super.onActivityResult(requestCode, resultCode, data);
	        	break; 
		     }
	      case (RESULT_ACTIVITY_OVERLAY): {
				// Runs only on Android M and later, and only if the permission is now granted. If
				// it was denied nothing changes, and the box stays unchecked because the listener
				// returned false.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) 
		        {
		            if (android.provider.Settings.canDrawOverlays(getActivity())) 
		            {
		                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		                SharedPreferences.Editor editor = defaultSharedPreferences.edit();
    					editor.putBoolean("set_channelswitcher", true);
    					// commit writes synchronously, so set_channelswitcher is stored before the
    					// box is ticked.
    					editor.commit(); 
    			        CheckBoxPreference channelswitcher = (CheckBoxPreference) findPreference("set_channelswitcher");
    			        channelswitcher.setChecked(true);
		            }
		        }
				break;
		     }
	      
    	} 
    	    	
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Builds the preference screen in onCreate, before the fragment's view exists.
        initPreference();
    }

    /**
     * Picks one of two summaries for the reset-password entry, depending on whether a
     * parental-control password is saved.
     */
    public void refreshPCPassword(){
        Preference reset_pass = findPreference("set_parentalcontrol_reset_pass");
        if (LazyIPTVApplication.getInstance().GetSettings().hasSavedPassParentalControl())
        	reset_pass.setSummary(R.string.setting_parentalcontrol_resetpass_summary_pass_on);
        else
        	reset_pass.setSummary(R.string.setting_parentalcontrol_resetpass_summary_pass_off);
    }

}
