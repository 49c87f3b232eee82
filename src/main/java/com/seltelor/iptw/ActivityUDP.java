/*
 * Shows the rows of the udp table (ip, port and a default flag) in a list and lets the user edit
 * them, make one the default, or delete them. UDPCursorLoader runs the query in the background,
 * and onLoadFinished passes the cursor to UDPCursorAdapter and shows or hides the empty-list
 * message. Each row's popup menu writes straight to the application's SQLite database and then
 * calls the adapter listener, which runs refrestList to force loader 0 to query again. refrestList
 * needs loader 0 to exist, so it relies on the initLoader call in onCreate having run first.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Lists the rows of the udp table through loader 0. Adding and editing both open ActivityEditUDP
 * with request code RESULT_ACTIVITYEDITUDP_NEW, and an OK result reloads the list.
 */
public class ActivityUDP extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	ListView list;
	/**
	 * Built with a null cursor and empty from/to arrays, because getView binds every row by hand
	 * instead of using the SimpleCursorAdapter mapping.
	 */
	UDPCursorAdapter adapter;
	TextView alertMessage;

	/**
	 * Overrides getView so rows are filled from the cursor directly. The listener comes from the
	 * activity and is called after any database change so the list can reload.
	 */
	public class UDPCursorAdapter extends SimpleCursorAdapter {
		LayoutInflater mInflater;
		Utils.OnAdapterListener onAdapterListener;
		Context ctx;

		public UDPCursorAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to, Utils.OnAdapterListener onAdapterListener) {
			// The flags argument is 0, so the adapter sets no auto-requery or content-observer
			// behaviour; only the loader refreshes the data.
			super(ctx, layout, c, from, to, 0);

			mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.onAdapterListener = onAdapterListener;
			this.ctx = ctx;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;

			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_udp, parent, false);
				holder = new ViewHolder();

				holder.ip = (TextView)convertView.findViewById(R.id.ip);
				holder.port = (TextView)convertView.findViewById(R.id.port);
				holder.use_default = (TextView)convertView.findViewById(R.id.use_default);
				holder.submenu = (ImageButton)convertView.findViewById(R.id.submenu);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Cursor cursor = getCursor();
			// The overridden getView does not position the cursor for us, so it must be moved to
			// this row before any column is read.
			cursor.moveToPosition(position);

			holder.ip.setText("IP: " + cursor.getString(cursor.getColumnIndex("ip")));
			holder.port.setText("port: " + cursor.getString(cursor.getColumnIndex("port")));
			// A use_default value of exactly 1 shows the label; any other value hides it. The
			// popup menu later reads this visibility.
			holder.use_default.setVisibility(cursor.getInt(cursor.getColumnIndex("use_default")) == 1 ? View.VISIBLE : View.GONE);
			// Captured as final so the menu actions below act on the row bound in this call; each
			// bind attaches a fresh listener with the current id.
			final long curID = cursor.getLong(cursor.getColumnIndex("_id"));

			holder.submenu.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
			holder.submenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					PopupMenu popup = new PopupMenu(ctx, holder.submenu);
					Menu menu = popup.getMenu();
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.popup_udpadapter, menu);

					// "Set default" is offered only when the row is not already the default,
					// judged by the label visibility set above.
					menu.findItem(R.id.im_setdefault).setVisible((holder.use_default.getVisibility() != View.VISIBLE));

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {

							switch (item.getItemId())
							{
								case R.id.im_edit:
									editUDP(curID);
									break;

								case R.id.im_setdefault:
									SQLiteDatabase db = LazyIPTVApplication.getInstance().GetDBHelperData().database;
									// Clearing every flag before setting one leaves at most one
									// row with use_default=1.
									db.execSQL("UPDATE udp SET use_default=0");
									db.execSQL("UPDATE udp SET use_default=1 WHERE _id="+ curID);
									onAdapterListener.RefreshAdapter();
									break;

								case R.id.im_delete:
									DBHelperData dbd = LazyIPTVApplication.getInstance().GetDBHelperData();
									// The current default id is read before the delete, because
									// afterwards the row no longer exists to query.
									long def = dbd.GetDefaultUDP();

									dbd.database.execSQL("DELETE FROM udp WHERE _id="+ curID);

									// the default entry was deleted: make the first remaining one the default
									if (def==curID) {
										// LIMIT 1 without ORDER BY takes whatever row SQLite
										// returns first. If the table is now empty, moveToFirst is
										// false and no default is set.
										Cursor c = dbd.database.rawQuery("SELECT _id FROM udp LIMIT 1", null);
										if (c.moveToFirst()){
											int id = c.getInt(0);
											dbd.database.execSQL("UPDATE udp SET use_default=1 WHERE _id="+ id);
										}
										c.close();
									}
									onAdapterListener.RefreshAdapter();
									break;
							}

							// Every item is reported as handled, including ids that match no case.
							return true;
						}
					});
					popup.show();
				}
			});

			FontsHelper.setStylesFont(convertView);
			return convertView;
		}

		public final class ViewHolder {
			TextView ip;
			TextView port;
			TextView use_default;
			ImageButton submenu;
		}
	}

	/**
	 * Static, so it holds no reference to the activity. It has no content observer, so new data
	 * appears only when forceLoad is called.
	 */
	static class UDPCursorLoader extends CursorLoader {

		public UDPCursorLoader(Context context) {
			super(context);
		}
		@Override
		public Cursor loadInBackground() {
			StringBuffer sb = new StringBuffer()
					.append("SELECT * FROM udp ORDER BY ip");

			Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery(sb.toString(), null);
			return cursor;
		}
	}

	/**
	 * Shares its request code with "add", so both paths end in the same reload.
	 */
	public void editUDP(long id) {
		Intent intent = new Intent(getApplicationContext(), ActivityEditUDP.class);
		intent.putExtra("id", id);
		startActivityForResult(intent, LazyIPTVConstants.RESULT_ACTIVITYEDITUDP_NEW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result, such as the user backing out of the editor, leaves the list as it is.
		if (resultCode==RESULT_OK)
		{
			switch (requestCode)
			{
				case LazyIPTVConstants.RESULT_ACTIVITYEDITUDP_NEW: refrestList(); break;
			}
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// use it.
		LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simplelist);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			FontsHelper.setAllStylesFont(toolbar.getRootView(), 'r');
		}

		final ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.udp_title);

		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		list = (ListView) findViewById(R.id.list);
		alertMessage = (TextView) findViewById(R.id.alertMessage);

		// The listener closes over the activity, so any database change made from the row menu
		// reloads the list.
		adapter = new UDPCursorAdapter(this, R.layout.item_udp, null, new String[] {}, new int[] {}, new Utils.OnAdapterListener() {
			@Override
			public void RefreshAdapter() {
				refrestList();
			}
		});
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
				// The row's _id is read from the adapter's cursor at the tapped position and
				// passed to the edit screen.
				CursorAdapter adapter = (CursorAdapter)parent.getAdapter();
				Cursor item = adapter.getCursor();
				item.moveToPosition(position);
				editUDP(item.getLong(item.getColumnIndex("_id")));
			}
		});

		// Loader id 0 is the id that refrestList looks up later. The first load starts here.
		getSupportLoaderManager().initLoader(0, null, this);

		FontsHelper.setStylesFont(findViewById(R.id.root));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The id and args are ignored because this activity uses only one loader.
		return new UDPCursorLoader(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_udp, menu);
		return true;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// An empty result shows the udp_empty text in place of the list.
		if (data.getCount() > 0) {
			alertMessage.setVisibility(View.GONE);
		} else {
			alertMessage.setText(R.string.udp_empty);
			alertMessage.setVisibility(View.VISIBLE);
		}

		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's cursor so it never reads a cursor the loader has released.
		adapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The home button closes this screen instead of navigating to a parent activity.
				finish();
				break;

			case R.id.im_add:
				// No "id" extra is added, which tells the edit screen that this is a new entry
				// rather than an edit.
				Intent intent = new Intent(getApplicationContext(), ActivityEditUDP.class);
				startActivityForResult(intent, LazyIPTVConstants.RESULT_ACTIVITYEDITUDP_NEW);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * getLoader(0) returns the loader created in onCreate. forceLoad re-runs the query in the
	 * background and ends in onLoadFinished.
	 */
	public void refrestList() {
		getSupportLoaderManager()
				.getLoader(0)
				.forceLoad();
	}
}
