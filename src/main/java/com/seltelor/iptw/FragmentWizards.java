/*
 * Shows the list of wizard sources stored in the wizard database, which a cursor loader reads in
 * the background and a view-holder adapter draws. New wizards come from a URL typed into a dialog
 * or from a file picked in a separate activity. Each row's popup menu can delete or re-run its
 * wizard, and every run goes through WizardDownloadService. The service reports progress as
 * broadcasts, which toggle a progress box and force loader 0 to reload. The receiver is registered
 * in onResume and unregistered in onPause, and refreshList needs the loader created in
 * onActivityCreated.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentWizards extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Request code for the file picker started from the options menu; onActivityResult matches it
	 * to start a wizard from the chosen file.
	 */
	public static final int RESULT_SELECT_FILE = 300;
	/**
	 * Formats the last-update timestamp in each row; SimpleDateFormat is not thread-safe, and here
	 * it is only used from getView on the UI thread.
	 */
	static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd.MM.yy HH:mm");

	ListView mList;
	WizardCursorAdapter mWizardCursorAdapter;
	TextView mAlertBox;
	View mProgressBox;

	/**
	 * Start shows the progress box, failure hides it and shows a toast, and success hides it.
	 * Every broadcast, including an unknown state, ends with a reload so the rows reflect the
	 * service's changes. The intent must carry an int extra "state" inside its extras.
	 */
	BroadcastReceiver broadcastWizard = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch(intent.getExtras().getInt("state")){
				case LazyIPTVConstants.STATE_WIZARD_START:
					mProgressBox.setVisibility(View.VISIBLE);
					break;
				case LazyIPTVConstants.STATE_WIZARD_FAILURE:
					mProgressBox.setVisibility(View.GONE);
					Utils.ShowToast(R.string.wizard_error, getActivity());
					break;
				case LazyIPTVConstants.STATE_WIZARD_SUCCESS:
					mProgressBox.setVisibility(View.GONE);
					break;
			}
			refreshList();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the URL and file items do not
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_wizards, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment instance survives configuration changes, so fields such as the adapter
		// persist while the views are re-inflated here.
		setRetainInstance(true);

		View v = inflater.inflate(R.layout.fragment_wizards, container, false);

		mList = (ListView) v.findViewById(R.id.list);
		mAlertBox = (TextView) v.findViewById(R.id.alertMessage);
		mProgressBox = v.findViewById(R.id.messagebox);

		FontsHelper.setStylesFont(v);
        return v;
    }

    public static FragmentWizards newInstance() {
    	FragmentWizards f = new FragmentWizards();
        return f;
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.wizards);
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.wizards_detal);

		// The adapter starts with no cursor and empty from/to mappings because its getView binds
		// every column itself.
		mWizardCursorAdapter = new WizardCursorAdapter(getActivity(), R.layout.item_history, null,
				new String[] { }, new int[] { }, new Utils.OnAdapterListener() {
					@Override
					public void RefreshAdapter() {
						refreshList();
					}
				});

        mList.setAdapter(mWizardCursorAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
		    	Intent intent = new Intent(view.getContext(), ActivityWizardDetal.class);
		        // The row id is the wizard's _id column, passed to the detail screen as id_source.
		        intent.putExtra("id_source", id);
    			startActivity(intent);
			}
        });
        mList.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// With no row selected there is no row to act on.
				if (event.getAction() == KeyEvent.ACTION_DOWN && mList.getSelectedView() != null) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						// open the popup menu of the selected row
						ListView lv = (ListView) v;
						// getChildAt takes an index among the visible children, so the adapter
						// position is offset by the first visible position; e.g. selected item 12
						// with first visible item 10 is child 2.
						View sub = lv.getChildAt(mList.getSelectedItemPosition() - mList.getFirstVisiblePosition())
								.findViewById(R.id.submenu);
						if (sub != null) {
							sub.performClick();
							return true;
						}
						break;
					}
				}
				// Key-up events, other key codes and rows without a submenu fall through to the
				// list's default key handling.
				return false;
			}
		});

        // refreshList forces loader id 0 to reload; on a configuration change, initLoader reuses
        // the existing loader.
        getLoaderManager().initLoader(0, null, this);

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick is ignored; only a successful result carries the "filename" extra.
		if (resultCode == Activity.RESULT_OK)
		{

			switch (requestCode) {
				case RESULT_SELECT_FILE:
					WizardDownloadService.startWizard(getActivity(), data.getStringExtra("filename"));
					break;
			}

		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		WizardCursorLoader wizardCursorLoader =  new WizardCursorLoader(getActivity());
		return wizardCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// An empty result shows the empty-list message in the alert box in place of rows.
		if (cursor.getCount() > 0){
			mAlertBox.setVisibility(View.GONE);
		}
		else{
			mAlertBox.setText(R.string.wizards_empty);
			mAlertBox.setVisibility(View.VISIBLE);
		}

		// swapCursor does not close the old cursor; the loader owns the cursor's lifetime.
		mWizardCursorAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases the cursor.
		mWizardCursorAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.im_wizard_url:
			// Starts with empty text. The trimmed input goes to the service as the wizard address,
			// and cancel does nothing.
			UtilsDialogs.DialogStringResult(getActivity(),
					"",
					R.string.url_channel_hint,
					R.string.add_wizard,
					R.string.add, new UtilsDialogs.OnDialogInputListener() {
						@Override
						public void NegativeClick() {

						}

						@Override
						public void PositiveClick(String result) {
							WizardDownloadService.startWizard(getActivity(), result.trim());
						}
					});
			break;

			case R.id.im_wizard_file:

				// The picker is filtered by the wizard file mask and returns its choice under
				// "filename" through RESULT_SELECT_FILE.
				Intent intent = new Intent(LazyIPTVApplication.getInstance().getApplicationContext(), ActivitySelectFile.class);
				intent.putExtra("title", getResources().getString(R.string.playlist_export));
				intent.putExtra("ext", LazyIPTVConstants.MASK_WIZARD);
				startActivityForResult(intent, RESULT_SELECT_FILE);

				break;

		default:
			return super.onOptionsItemSelected(item);
		}
		// Both handled items consume the event; anything else goes to the superclass.
		return true;
	}


	/**
	 * Static, so it holds no reference to the fragment. It queries through the application's
	 * wizard helper, and the list updates when refreshList calls forceLoad.
	 */
	static class WizardCursorLoader extends CursorLoader {

		public WizardCursorLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {			
			// Reads all columns; the adapter reads _id, name, url, comment, version, lastupdate
			// and needupdate by name.
			StringBuilder sbSelect = new StringBuilder("SELECT * FROM wizard_source");
			sbSelect.append(" ORDER BY name");
			return LazyIPTVApplication.getInstance().GetDBHelperWizard().database
					.rawQuery(sbSelect.toString(), null);
		}

	}


	/**
	 * Inner, not static, so the click handlers can call getActivity and refreshList of the
	 * enclosing fragment.
	 */
	public class WizardCursorAdapter extends SimpleCursorAdapter {
		LayoutInflater mInflater;
		Context ctx;

        public WizardCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Utils.OnAdapterListener onAdapterListener) {
            super(context, layout, c, from, to, 0);
		    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    this.onAdapterListener = onAdapterListener;
			ctx = context;
        }
        
        Utils.OnAdapterListener onAdapterListener;


        /**
         * Because getView is overridden, the adapter inflates item_wizard rather than the layout
         * passed to the constructor.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_wizard, parent, false);
                holder = new ViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.url = (TextView) convertView.findViewById(R.id.url);
				holder.comment = (TextView) convertView.findViewById(R.id.comment);
				holder.version = (TextView) convertView.findViewById(R.id.version);
				holder.lastupdate = (TextView) convertView.findViewById(R.id.lastupdate);
				holder.needupdate = (ImageView) convertView.findViewById(R.id.needupdate);
				holder.submenu = (ImageView) convertView.findViewById(R.id.submenu);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

			Cursor cursor = this.getCursor();
			// The cursor is positioned by hand because this getView bypasses the adapter's own
			// bindView.
			cursor.moveToPosition(position);
			long lastupdate = cursor
					.getLong(cursor.getColumnIndex("lastupdate"));

			StringBuffer sbAlert = new StringBuffer();
			// lastupdate encodes a state. A positive value is a timestamp in milliseconds, 0 means
			// never updated and -1 means the last update failed. Any other negative value leaves
			// the text empty.
			if (lastupdate > 0)
				sbAlert.append(ctx.getResources().getString(R.string.tvcursoradapter_update)).append(mDateFormatter.format(new Date(lastupdate)));
			else if (lastupdate==0)
				sbAlert.append(ctx.getResources().getString(R.string.tvcursoradapter_notupdated));
			else if (lastupdate==-1)
				sbAlert.append(ctx.getResources().getString(R.string.tvcursoradapter_errorupdate));

			holder.version.setText(cursor.getString(cursor.getColumnIndex("version")));
			holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
			holder.url.setText(cursor.getString(cursor.getColumnIndex("url")));
			Utils.setTextAndVisibility(holder.comment, cursor.getString(cursor.getColumnIndex("comment")));
			holder.lastupdate.setText(sbAlert.toString());
			// A needupdate value of 1 shows the badge; any other value hides it.
			holder.needupdate.setVisibility((cursor.getInt(cursor.getColumnIndex("needupdate"))==1)?View.VISIBLE:View.GONE);

			// Captured as finals so each row's popup acts on the wizard bound in this pass.
			final Long curID = cursor
                    .getLong(cursor.getColumnIndex("_id"));
			final String wizardName = cursor
					.getString(cursor.getColumnIndex("name"));

			// A new listener is set on every bind, so a recycled row never acts on the wizard it
			// showed before.
			holder.submenu.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View view) {
					PopupMenu popup = new PopupMenu(getActivity(), holder.submenu);
                    Menu menu = popup.getMenu();

                    MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.popup_wizards, menu);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {

								case R.id.im_delete:
									UtilsDialogs.DialogYesNo(ctx, wizardName, null, R.string.delete, new UtilsDialogs.OnDialogInputListener() {
										@Override
										public void NegativeClick() {

										}

										@Override
										public void PositiveClick(String result) {
											// Deletion happens only after the yes/no confirmation,
											// and then the list reloads to drop the row.
											LazyIPTVApplication.getInstance().GetDBHelperWizard().deleteWizard(curID);
											refreshList();
										}
									});

									break;
								case R.id.im_update:
									// Update re-runs the wizard by id; the broadcast receiver
									// reloads the list when the service reports back.
									WizardDownloadService.startWizard(getActivity(), curID.longValue());
									break;
                            }
                            // Returns true for every item, handled or not.
                            return true;
                        }
                    });

                    popup.show();
				}
			});

			FontsHelper.setStylesFont(convertView);

			return convertView;
        }

        /**
         * Cached child views of one row, kept in the row's tag.
         */
        public final class ViewHolder {
								
			public TextView name;
			public TextView comment;
			public TextView version;
			public TextView url;
			public TextView lastupdate;
			public ImageView needupdate;
			public ImageView submenu;
        }

    }

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Unregistering a receiver that is not registered
		// throws, so the two calls must stay balanced.
		getActivity().unregisterReceiver(broadcastWizard);

	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(broadcastWizard, new IntentFilter(LazyIPTVConstants.BROADCAST_WIZARD_DOWNLOAD));
		// Reloads on return because broadcasts sent while the fragment was paused were not
		// received.
		refreshList();
	}

	public void refreshList(){
		// Needs loader 0 from onActivityCreated; getLoader returns null for an id that was never
		// initialised.
		getLoaderManager().getLoader(0).forceLoad();
	}

}
