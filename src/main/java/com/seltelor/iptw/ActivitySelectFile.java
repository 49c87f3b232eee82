/*
 * Browses storage folders and returns either a chosen file path or, when the caller supplies an
 * action label, the folder currently shown. onCreate configures a FileBrowser from the intent
 * extras, reopens the last folder saved in default shared preferences, and binds the browser's
 * snapshot to a list. Tapping a row rebuilds the browser at that entry. Its callback updates the
 * subtitle for folders, or finishes with the file path for files. A receiver registered in
 * onResume and unregistered in onPause turns media mount and unmount broadcasts into one delayed
 * rebuild. onStop saves the current folder for the next visit.
 */
package com.seltelor.iptw;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.seltelor.filebrowser.FileBrowser;
import com.seltelor.filebrowser.FileBrowserArrayAdapter;

import java.io.File;

public class ActivitySelectFile extends AppCompatActivity
{
	FileBrowser mFileBrowser;
	FileBrowserArrayAdapter mAdapter;
	Long mID;
	Button buttonAction;
	/**
	 * Request code used to match the answer in onRequestPermissionsResult.
	 */
	static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	
	/**
	 * At the root the subtitle reports whether the browser lists any entries; below the root it
	 * shows the absolute path of the current folder.
	 */
	private void showCurrentDir(){
		String str="";
		if (mFileBrowser.isRoot()) {
			if (mFileBrowser.size() > 0) str="Select SD card"; else str="No SD-card detected";
		} else
			str=mFileBrowser.getCurrentPath().getAbsolutePath();
			
		getSupportActionBar().setSubtitle(str);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// установить тему
		LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectfile);

		// установка шрифтов
		final Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
		if (toolbar!=null){
			
			setSupportActionBar(toolbar);
			FontsHelper.setAllStylesFont(toolbar.getRootView(), 'r');
		}

		// возможность выйти из активити при нажатии кнопки "назад"
		final ActionBar ab=getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		mFileBrowser = new FileBrowser(this, 1);
		mFileBrowser.setDefaultInitialDirs();

		Bundle bundle = getIntent().getExtras();
		toolbar.setTitle(bundle.getString("title"));
		String buttonaction="", pathname="";
		if (bundle.containsKey("action")) buttonaction = bundle.getString("action");
		// -1 means no id was given; the value is echoed back with a selected file.
		mID=-1L; if (bundle.containsKey("id")) mID = bundle.getLong("id", -1);
		// With an "ext" extra only the listed extensions are allowed; without it the browser is
		// switched to mode 2.
		if (bundle.containsKey("ext")) mFileBrowser.addAllowExtensionlist(bundle.getString("ext")); else mFileBrowser.setMode(2);	

		buttonAction=(Button)findViewById(R.id.button_action);
		if (!TextUtils.isEmpty(buttonaction)){
			buttonAction.setVisibility(View.VISIBLE);
			buttonAction.setText(buttonaction);
			buttonAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// возвращаем текущую папку
						try {
							// A result is set only for a non-empty path; otherwise, or on an
							// exception, the activity finishes without setResult, so the caller
							// receives RESULT_CANCELED.
							String path = mFileBrowser.getCurrentPathString();
							if (!TextUtils.isEmpty(path)) {
								Intent resultIntent = new Intent();
								resultIntent.putExtra("path", path); 
								setResult(RESULT_OK, resultIntent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						finish();
					}
				});
		} else buttonAction.setVisibility(View.GONE);

	
		// восстанавливаем из настроек путь
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pathname = prefs.getString("path", "");
		// An absent or stale saved path is set to null so the browser builds from its default
		// folders instead.
		if (!new File(pathname).exists()) pathname = null;
		
		if (pathname != null){
			toolbar.setSubtitle(pathname);
			mFileBrowser.build(pathname);
		} else {
			mFileBrowser.build();
		}
		
		// The adapter shows the browser's snapshot; each later build is followed by
		// notifyDataSetChanged so the list redraws.
		mAdapter = new FileBrowserArrayAdapter(this, mFileBrowser.getSnapshot());
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					mFileBrowser.build(mFileBrowser.get(position));
					mAdapter.notifyDataSetChanged();
				}
				});
		
		mFileBrowser.setCallback(new FileBrowser.FileBrowserCallback(){

				@Override
				public void onSelectDir(File dir, FileBrowser.FileBrowserItem viewitem) {
					showCurrentDir();
				}

				@Override
				public void onSelectFile(File dir, FileBrowser.FileBrowserItem viewitem) {
						Intent i=new Intent();
						// Joins the folder and the item name with '/', e.g. /sdcard/Lists and
						// a.m3u give /sdcard/Lists/a.m3u.
						i.putExtra("filename", dir.getAbsolutePath()+"/"+viewitem.getFilename()); 
						i.putExtra("id", mID);
						setResult(RESULT_OK, i);
						finish();
				}
			});

	
		showCurrentDir();
		FontsHelper.setStylesFont(findViewById(R.id.root));
		
		// запрашиваем разрешение на запись во внешнее хранилище
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                // Only on API 23 and later is the write permission requested at runtime; the
                // answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
        }
	}


	/**
	 * Rebuilds from the default folders when a storage change is reported. The adapter check
	 * covers a message arriving before onCreate has created the adapter.
	 */
	Handler mHandler = new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg)
			{
				mFileBrowser.setDefaultInitialDirs();
				mFileBrowser.build();
				if (mAdapter != null) mAdapter.notifyDataSetChanged();
				
				return false;
			}

		});

	BroadcastReceiver mReceiverStorageConnect = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Debounces the broadcasts: any pending message 1 is dropped and a new one is posted
			// 3000 ms later, so a burst of mount events causes one rebuild 3 s after the last
			// event.
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessageDelayed(1, 3000);
		}
	};
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item)
	{
			// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
				// действие кнопки возврата в строке заголовка (выход из активити)
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The receiver was registered on the application context, so it must be unregistered
		// there; this pairs with the registration in onResume.
		getApplicationContext().unregisterReceiver(mReceiverStorageConnect); 
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// An empty grantResults means the request was cancelled, and then nothing is
					// rebuilt.
					mFileBrowser.build();
					mAdapter.notifyDataSetChanged();
					showCurrentDir();
				} 
				return;
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		final IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
		intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
		intentFilter.addDataScheme("file");
		ActivitySelectFile.this.getApplicationContext().registerReceiver(mReceiverStorageConnect, intentFilter); 
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// сохраняем информацию
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// сохраняем последнюю посещенную папку
		editor.putString("path",  mFileBrowser.getCurrentPathString());
		editor.apply();
	}
}
