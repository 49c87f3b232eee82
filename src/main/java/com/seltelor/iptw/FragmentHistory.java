/*
 * Shows the viewing history as a list of channels, joined with their playlist items and playlists
 * and ordered newest first, with a search box that narrows the list by channel name. The static
 * mFilterStr is the shared state: the search view writes it through setFilterStr, instance state
 * saves and restores it, and HistoryCursorLoader reads it on its background thread. Every change
 * ends in refreshList, which forces loader 0 to re-run; onLoadFinished then swaps the new cursor
 * into HistoryCursorAdapter and shows an alert when it is empty. onCreateView must run before
 * onActivityCreated, because onActivityCreated wires listeners onto mList.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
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

import com.seltelor.upnp.UPNPPlayer;

public class FragmentHistory extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    HistoryCursorAdapter mHistoryCursorAdapter;
    ListView mList;
    TextView mAlertMessage;
    /**
     * Lower-cased search text, or "" for no filter. It is static, so it is shared by every
     * instance and read by the static loader class, which has no reference to the fragment.
     */
    static String mFilterStr = "";
    DBHelperData dbHelperData;
    /**
     * Kept in a field so onAttach and onDestroyView can link it to the current activity and unlink
     * it. The instance is retained across activity recreation, so an update may still be running
     * when the activity is replaced.
     */
    PlaylistUpdater mPlaylistUpdater;

    public FragmentHistory() {
    }

    public static FragmentHistory newInstance() {
        FragmentHistory fragmentHistory = new FragmentHistory();
        return fragmentHistory;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        supportActionBar.setTitle(R.string.history);
        supportActionBar.setSubtitle(null);

        // The adapter starts with no cursor and empty from/to arrays because its getView binds
        // every column itself. The cursor arrives in onLoadFinished. The callback lets a row's
        // "clear" action reload the whole list.
        mHistoryCursorAdapter = new HistoryCursorAdapter(getActivity(),
                R.layout.item_history,
                null,
                new String[] {},
                new int[] {},
                new Utils.OnAdapterListener() {
                    @Override
                    public void RefreshAdapter() {
                        refreshList();
                    }
                });
        mList.setAdapter(mHistoryCursorAdapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                // The cursor aliases h._id to id_history, so id here is the playlist item's _id
                // (pi.*), not the history row's. needUpdate decides whether that item's playlist
                // must be refreshed before playing.
                if (!LazyIPTVApplication.getInstance().GetDBHelperData().needUpdate(id)) {
                    UtilsPlayer.PlayChannel(getActivity(),
                            LazyIPTVConstants.SOURCE_HISTORY,
                            id,
                            LazyIPTVApplication.getInstance().GetDBHelperData().GetDefaultUDP()
                    );
                } else {
                    // The updater is stored so it can be relinked on reattach. When AfterLoad
                    // reports failure, the item ID it returns is played with the default UDP
                    // setting. In every case the list is then reloaded.
                    mPlaylistUpdater = new PlaylistUpdater(getActivity(), id, new PlaylistUpdater.OnPlaylistItemLoaderListener() {
                        @Override
                        public void AfterLoad(boolean isSuccessful, long itemPlaylistID) {
                            if (!isSuccessful) {
                                UtilsPlayer.PlayChannel(getActivity(),
                                        LazyIPTVConstants.SOURCE_HISTORY,
                                        itemPlaylistID,
                                        LazyIPTVApplication.getInstance().GetDBHelperData().GetDefaultUDP());
                            }
                            refreshList();
                        }
                    });

                }
            }
        });
        mList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only ACTION_DOWN is handled, so each press acts once. Right opens the row's
                // submenu and left clicks its logo. Returning false leaves every other key to the
                // ListView.
                // With no row selected there is no row to act on.
                if (event.getAction() == KeyEvent.ACTION_DOWN && mList.getSelectedView() != null) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // ListView children are only the visible rows, so the adapter position
                            // is converted to a child index. For example, selected position 12
                            // with first visible position 10 gives child 2.
                            View vm = ((ListView) v).getChildAt(mList.getSelectedItemPosition() - mList.getFirstVisiblePosition()).findViewById(R.id.submenu);
                            if (vm != null) {
                                vm.performClick();
                                return true;
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            View vm2 = ((ListView) v).getChildAt(mList.getSelectedItemPosition() - mList.getFirstVisiblePosition()).findViewById(R.id.logo);
                            if (vm2 != null) {
                                vm2.performClick();
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        });

        // Loader ID 0 is the one refreshList fetches with getLoader(0). Until this call, that
        // lookup has no loader to return.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Because the fragment is retained, a running PlaylistUpdater outlives the old activity
        // and is pointed at the new one here.
        if (mPlaylistUpdater!=null)
            mPlaylistUpdater.link(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHelperData = LazyIPTVApplication.getInstance().GetDBHelperData();

        // Without a saved state, the filter is reset explicitly because the static field would
        // otherwise keep the text from a previous instance.
        if (savedInstanceState != null) {
            mFilterStr = savedInstanceState.getString("filter_str");
        } else {
            mFilterStr = "";
        }

        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader takes no arguments; the filter reaches it through the static mFilterStr.
        return new HistoryCursorLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_history, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.im_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint(getResources().getString(R.string.search_channel));
        // Both submit and every keystroke go through setFilterStr, so the list narrows while
        // typing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                setFilterStr(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                setFilterStr(newText);
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view clears the filter and reloads the full history.
                setFilterStr("");
                return true;
            }
        });

        // Reopens the search view with the restored text. The value is copied to a local before
        // expandActionView, so any text-change callback fired while expanding cannot change what
        // setQuery receives. setQuery passes false so the text is not submitted, and clearFocus
        // keeps the keyboard from opening.
        if (!FragmentHistory.mFilterStr.equals("")) {
            String oldText = new String(mFilterStr);
            searchMenuItem.expandActionView();
            searchView.setQuery(oldText.toString(), false);
            searchView.clearFocus();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The retained instance is what keeps mPlaylistUpdater alive across recreation. The views
        // below are still inflated anew each time.
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.fragment_simplelist, container, false);
        mList = (ListView) v.findViewById(R.id.list);
        mAlertMessage = (TextView) v.findViewById(R.id.alertMessage);
        FontsHelper.setStylesFont(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPlaylistUpdater!=null)
            mPlaylistUpdater.unlink();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty result keeps the list blank and shows the history alert text in its place.
        if (data.getCount() > 0) {
            mAlertMessage.setVisibility(View.GONE);
        } else {
            mAlertMessage.setText(R.string.history_alert);
            mAlertMessage.setVisibility(View.VISIBLE);
        }
        // swapCursor hands back the old cursor rather than closing it; the loader owns closing its
        // cursors.
        mHistoryCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mHistoryCursorAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.im_clear:
                //Clear all
                UtilsDialogs.DialogYesNo(getActivity(), R.string.clear_all_history, R.string.clean, new UtilsDialogs.OnDialogInputListener() {
                    @Override
                    public void PositiveClick(String resultStr) {
                        // After the yes/no confirmation, every history row is deleted with raw SQL
                        // and the list is reloaded.
                        LazyIPTVApplication.getInstance().GetDBHelperData().database.execSQL("DELETE FROM history");
                        refreshList();
                    }

                    @Override
                    public void NegativeClick() {

                    }
                });
                break;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.im_search);
        // Keeps the search action view collapsed whenever there is no filter, so the menu matches
        // mFilterStr after it is rebuilt.
        if (mFilterStr.equals("")) {
            searchMenuItem.collapseActionView();
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up history rows written while the fragment was not
        // visible.
        refreshList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filter_str", mFilterStr);
    }

    public void refreshList() {
        // Re-runs the query with the current mFilterStr. The loader only exists after initLoader
        // in onActivityCreated. A replaced fragment's search box still reports its collapse when
        // the menu is rebuilt; that fragment has no loader left to refresh.
        if (isAdded()) getLoaderManager().getLoader(0).forceLoad();
    }

    /**
     * Static, so it holds no reference to the fragment; its only input is the static mFilterStr.
     */
    static class HistoryCursorLoader extends CursorLoader {
        public HistoryCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Joins history to playlist items to playlists. h._id is renamed id_history so that
            // pi._id stays the cursor's _id, which the adapter and the click listener use as the
            // row ID.
            StringBuffer querybuild = new StringBuffer()
                    .append("SELECT h.date_update,h._id id_history,p.name nameplaylist,pi.* FROM history h, playlists p, playlist_items pi ")
                    .append("WHERE h.id_playlist_item=pi._id AND pi.id_playlist=p._id");

            String[] queryArgs = null;
            if (!FragmentHistory.mFilterStr.equals("")) {
                // The filter is passed as a bind argument wrapped in % wildcards, not spliced into
                // the SQL. For example, "news" becomes "%news%" and matches any item name
                // containing it.
                querybuild.append(" AND pi.name like ?");
                queryArgs = new String[] {"%" + FragmentHistory.mFilterStr + "%"};
            }
            // Newest history entries come first.
            querybuild.append(" ORDER BY h.date_update DESC");

            Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery(querybuild.toString(), queryArgs);

            return cursor;
        }
    }

    /**
     * Overrides getView to bind each column by name instead of using SimpleCursorAdapter's from/to
     * mapping. The two settings flags are read once in the constructor, so a settings change only
     * takes effect with a new adapter.
     */
    public class HistoryCursorAdapter extends SimpleCursorAdapter {
        LayoutInflater mInflater;
        Utils.OnAdapterListener onAdapterListener;
        boolean flagClicableLogo;
        boolean hasCompetePC;

        public HistoryCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Utils.OnAdapterListener onAdapterListener) {
            super(context, layout, c, from, to, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.onAdapterListener = onAdapterListener;
            flagClicableLogo = LazyIPTVApplication.getInstance().GetSettings().ClickableLogo;
            hasCompetePC = LazyIPTVApplication.getInstance().GetSettings().isCompleteParentalControl();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A recycled row already holds its ViewHolder as its tag, so findViewById runs only
            // for newly inflated rows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_history, parent, false);
                holder = new ViewHolder();

                holder.logo = (ImageView) convertView.findViewById(R.id.logo);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.tvprogram = (TextView) convertView.findViewById(R.id.tvprogram);
                holder.firstletter = (TextView) convertView.findViewById(R.id.firstletter);
                holder.progress = (MultiProgress) convertView.findViewById(R.id.progress);
                holder.playlist = (TextView) convertView.findViewById(R.id.playlist);
                holder.parentcontrol = (ImageView) convertView.findViewById(R.id.parentalcontrol);
                holder.submenu = (ImageView) convertView.findViewById(R.id.submenu);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Cursor cursor = getCursor();
            // The shared cursor is moved to this row before any column is read; every value below
            // comes from this position.
            cursor.moveToPosition(position);

            //Имя плейлиста
            holder.playlist.setText(cursor.getString(cursor.getColumnIndex("nameplaylist")));

            String chname = cursor.getString(cursor.getColumnIndex("name"));
            //Parental Control
            boolean isParentalControl = (cursor.getInt(cursor.getColumnIndex("parentalcontrol")) == 1);
            // The lock icon shows only when the item is flagged (parentalcontrol = 1) and complete
            // parental control is enabled.
            holder.parentcontrol.setVisibility(isParentalControl && hasCompetePC ? View.VISIBLE : View.GONE);
            //Иконка канала/Названи/Прогресс просмотра программы
            LazyIPTVApplication.getInstance().ShowTVProgram(
                    holder.name,
                    holder.tvprogram,
                    holder.progress,
                    holder.firstletter,
                    holder.logo,
                    cursor.getString(cursor.getColumnIndex("base_id_channel")),
                    LazyIPTVApplication.getInstance().GetDBHelperTVProgram().GetDefaultIDTVProgramSource(),
                    chname,
                    chname,
                    cursor.getString(cursor.getColumnIndex("url_icon")),
                    cursor.getInt(cursor.getColumnIndex("shift")),
                    flagClicableLogo
            );

            // These values are captured as finals for the submenu listener. The listener is set
            // again on every bind, so a recycled view always acts on the row it currently shows.
            final Long curIDHistory = cursor.getLong(cursor.getColumnIndex("id_history"));
            final Long curIDPlaylist = cursor.getLong(cursor.getColumnIndex("id_playlist"));
            final String baseIDChannel = cursor.getString(cursor.getColumnIndex("base_id_channel"));
            final int shiftPlaylist = cursor.getInt(cursor.getColumnIndex("shift"));
            final String urlChannel = cursor.getString(cursor.getColumnIndex("url"));

            holder.submenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(getActivity(), holder.submenu);
                    Menu menu = popup.getMenu();
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_history, menu);
                    MenuItem searchMenuItem = menu.findItem(R.id.im_tvprogram);
                    // The TV program entry appears only when this row shows program text.
                    searchMenuItem.setVisible(holder.tvprogram.getVisibility() == View.VISIBLE);
                    // The DLNA entry is made visible only for URLs that PlaylistRecord accepts;
                    // otherwise it keeps the visibility set in the menu resource.
                    if (PlaylistRecord.isValidForDlna(urlChannel)) {
                        MenuItem searchMenuItem1 = menu.findItem(R.id.im_dlna);
                        searchMenuItem1.setVisible(true);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.im_dlna:
                                    UPNPPlayer upnpPlayer = new UPNPPlayer(getActivity(), "", "", "", urlChannel);
                                    break;
                                case R.id.im_openplaylist:
                                    ((ActivityMain) getActivity()).modeSwitcherListener.OpenPlaylist(curIDPlaylist);
                                    break;
                                case R.id.im_clear:
                                    // Deletes only this row's history entry by id_history, then
                                    // reloads through the adapter listener, which calls
                                    // refreshList.
                                    LazyIPTVApplication.getInstance().GetDBHelperData().DeleteFromHistory(curIDHistory);
                                    onAdapterListener.RefreshAdapter();
                                    break;
                                case R.id.im_tvprogram:
                                    LazyIPTVApplication.getInstance().ShowTVProgramByBase(
                                            LazyIPTVApplication.getInstance().GetDBHelperTVProgram().GetDefaultIDTVProgramSource(),
                                            baseIDChannel,
                                            shiftPlaylist
                                    );
                                    break;
                            }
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
            public ImageView logo;
            public TextView name;
            public TextView firstletter;
            public TextView playlist;
            public TextView tvprogram;
            public MultiProgress progress;
            public ImageView parentcontrol;
            public ImageView submenu;
        }

    }

    public void setFilterStr(String newFilterStr) {
        // The text is lower-cased before storing; the loader uses it as is inside the LIKE
        // pattern.
        mFilterStr = newFilterStr.toLowerCase();
        refreshList();
    }
}
