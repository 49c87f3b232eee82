/*
 * Shows the channels of one stored playlist as a list or a grid of thumbnails inside a
 * swipe-to-refresh layout, and lets the user play, filter, sort, bookmark, export and batch-edit
 * them. onCreate reads per-playlist view settings from private preferences. onActivityCreated
 * either builds a Playlist with load callbacks or rebinds the retained one. Those callbacks drive
 * the refresh spinner and call bindAdapter, which inflates the current kind of view and wires its
 * listeners. Menu items and a multi-select action mode change shared fields such as mOrder,
 * mModeView, mIDSource and mIDUdp, and SavePrefPreview writes them back on stop. Results of
 * launched activities return through onActivityResult, keyed by request code, and mostly update
 * the playlist_items table before redrawing the adapter.
 */
package com.seltelor.iptw;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Being the swipe layout's refresh listener means a pull-down gesture lands in onRefresh, which
 * asks the playlist to reload.
 */
public class FragmentPlaylist extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Both views are replaced by freshly inflated ones each time bindAdapter runs;
     * getCurrentListView chooses between them from mModeView.
     */
    GridView grid;
    ListView list;
    /**
     * Menu group id of the group-filter submenu; items in this group carry a playlist group id as
     * their item id rather than an R.id value, so onOptionsItemSelected tests the group before the
     * item id.
     */
    static final int GROUP_FILTER = 1;
    private PlaylistAdapter mPlaylistAdapter;
    private Playlist mPlaylist;
    /**
     * Taken from the "id_playlist" argument in onCreate; it is also the suffix of every preference
     * key this fragment reads and writes.
     */
    private long idPlaylist;
    /**
     * Non-null only while the multi-select action mode is showing; item clicks test it to choose
     * between playing a channel and toggling a selection, and onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode mGroupActionMode;
    DBHelperEPG dbHelperTVProgram;
    DBHelperData dbHelperData;
    /**
     * Saved TV program source id; it may point to an inactive source, so readers go through
     * getCurrentTVSource, which falls back to the default.
     */
    long mIDSource;
    /**
     * UDP proxy id picked in the UDP dialog, where -1 stands for the "not used" entry.
     */
    long mIDUdp;
    /**
     * One of the PLAYLISTVIEW_ constants; it selects both the layout inflated in bindAdapter and
     * the view returned by getCurrentListView.
     */
    int mModeView;
    int mOrder;
    /**
     * Group filter passed to the playlist; 0 matches the "full list" submenu item, so 0 means no
     * group filter.
     */
    Long mFilterGroup = 0l;
    /**
     * Search filter, stored lowercased by setFilterStr; an empty string means no text filter and
     * makes the menu collapse the search view.
     */
    String mFilterStr = "";
    boolean mFlagChannelNumbering;
    boolean mFlagUseExternalIcon;
    /**
     * Set to true in onCreate and passed unchanged to every Playlist built in buildAdapter.
     */
    boolean mFlagUseInitRule;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the fragment is
     * resumed; on a program-guide refresh it re-resolves the source, redraws the rows and rebuilds
     * the menu so the source title is current.
     */
    BroadcastReceiver broadcastRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPlaylistAdapter.SetTVProgramSource(getCurrentTVSource());
            mPlaylistAdapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        }
    };
    /**
     * Cleared while the menu is created or prepared, because expanding, filling or collapsing the
     * search view from code fires the same listeners as the user would; without the guard those
     * calls would reset the filter and reload the playlist.
     */
    boolean flagAllowReload = true;
    /**
     * Scroll position captured by buildAdapter before the views are rebuilt and restored at the
     * end of bindAdapter.
     */
    int positionInList = 0;

    /**
     * Assumes the host activity is an AppCompatActivity; any other host would throw a
     * ClassCastException here.
     */
    private ActionBar getCurrentActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Only PLAYLISTVIEW_LIST yields the list view; both grid modes, and any other value, yield the
     * grid.
     */
    private AbsListView getCurrentListView() {
        return mModeView == LazyIPTVConstants.PLAYLISTVIEW_LIST ? list : grid;
    }

    /**
     * Joins the database ids of checked rows with commas; positions index mPlaylist.getPlaylist(),
     * so that list must match what the adapter shows. For example, checked positions 0 and 3 whose
     * records have mID 12 and 40 give "12,40"; nothing checked gives an empty string. The result
     * is placed inside SQL IN clauses and handed to the group export.
     */
    private String getSelectedIDs() {
        StringBuffer rid = new StringBuffer();
        AbsListView lV = getCurrentListView();
        SparseBooleanArray sbArray = lV.getCheckedItemPositions();
        for (int i = 0; i < sbArray.size(); i++) {
            int key = sbArray.keyAt(i);
            // The sparse array keeps positions that were checked and later unchecked with a false
            // value, so the value is tested instead of trusting the key alone.
            if (sbArray.get(key)) {
                if (rid.length() > 0) rid.append(",");
                rid.append(mPlaylist.getPlaylist().get(key).mID);
            }
        }
        return rid.toString();
    }

    /**
     * Flips every row of the adapter: positions missing from the sparse array were never checked
     * and become checked, stored ones get the opposite of their value. For three rows with stored
     * {0: true, 2: false}, row 0 is unchecked and rows 1 and 2 become checked.
     */
    private void inverseSelect() {
        AbsListView lV = getCurrentListView();
        SparseBooleanArray sbArray = lV.getCheckedItemPositions();
        for (int i = 0; i < lV.getAdapter().getCount(); i++) {
            int index = sbArray.indexOfKey(i);
            if (index > -1) {
                lV.setItemChecked(i, !sbArray.valueAt(index));
            } else {
                lV.setItemChecked(i, true);
            }
        }
        showActioModeTitle();
    }

    /**
     * Only RESULT_OK is handled, so a cancelled child activity changes nothing; each case reads
     * the extras that its own launch put in.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 1 carries a picked image whose location becomes the icon of the
                // adapter item whose position the adapter kept in tmpData.
                case 1:
                    // From Android 6 on, the write-storage permission is asked for at run time if
                    // not yet granted; the request is asynchronous, so the code below runs without
                    // waiting for the user's answer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(
                                    getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    }
                    String res = data.getData().toString();
                    if (res.startsWith("content")) res = Utils.GetRealPathFromURI(getActivity(), Uri.parse(res));
                    PlaylistRecord pr = mPlaylistAdapter.getItem(mPlaylistAdapter.tmpData);
                    pr.mUrlIcon = res;
                    // The icon text is bound as a statement parameter while the numeric row id is
                    // concatenated; the in-memory record was already changed above, so the redraw
                    // shows the new icon without a reload.
                    LazyIPTVApplication.getInstance().GetDBHelperData().database.execSQL(
                            "UPDATE playlist_items SET url_icon=? WHERE _id=" + pr.mID, new Object[]{res});
                    mPlaylistAdapter.notifyDataSetChanged();
                    break;
                case LazyIPTVConstants.RESULT_ACTIVITYNEWPLAYLISTITEM_NEW:
                    // A new item was added in the edit screen, so the playlist is read again from
                    // the database to include it.
                    mPlaylist.ReadPlaylistFromDB();
                    break;
                case LazyIPTVConstants.RESULT_FRAGMENTPLAYLIST_ADDBOOKMARK:
                    // A positive id sets the bookmark by row id; otherwise the id is negated and
                    // passed with the "url" extra to SetBookmarkByURL, so an id of -7 becomes 7
                    // there. The folder id goes to both calls.
                    long idb = data.getLongExtra("id", -1);
                    long bf = data.getLongExtra("id_folder", -1);
                    if (idb > 0)
                        dbHelperData.SetBookmark(idb, bf);
                    else
                        dbHelperData.SetBookmarkByURL(-idb, data.getStringExtra("url"), bf);
                    // The in-memory record at position "recno" (0 when absent) is updated too, so
                    // the adapter shows the new folder without reading the database again.
                    mPlaylist.getPlaylist().get(data.getIntExtra("recno", 0)).mIDBookmarkFolder = bf;
                    mPlaylistAdapter.notifyDataSetChanged();
                    break;
                case LazyIPTVConstants.RESULT_ACTIVITYSELECTCHANNEL_SELECT:
                    // The new base channel is written and url_icon cleared both in the database
                    // and in the record at position "intdata", keeping the two in step so the
                    // redraw needs no reload.
                    String newBaseIDChannel = data.getStringExtra("base_id_channel");
                    dbHelperData.database.execSQL(
                            "UPDATE playlist_items SET url_icon='',base_id_channel=? WHERE _id=" + data.getLongExtra("id", -1),
                            new Object[]{newBaseIDChannel});
                    PlaylistRecord pr4 = mPlaylist.getPlaylist().get(data.getIntExtra("intdata", 0));
                    pr4.mBaseIDChannel = newBaseIDChannel;
                    pr4.mUrlIcon = "";
                    mPlaylistAdapter.notifyDataSetChanged();
                    break;
                case LazyIPTVConstants.RESULT_FRAGMENTPLAYLIST_EXPORT:
                    // The chosen format's position is converted to a 1-based format number for
                    // ExportHelper: "m3u" at position 0 becomes 1 and "xspf" at position 1 becomes
                    // 2. The whole playlist is exported under the current group filter and sort
                    // order.
                    UtilsDialogs.ShowListAdapter(getActivity(), getResources().getString(R.string.export_format),
                            new String[]{"m3u", "xspf"},
                            new UtilsDialogs.OnSelectListener() {
                                @Override
                                public void onSelect(Long position) {
                                    try {
                                        // Any exception from the export is caught and reported
                                        // with an error toast, so a failed export leaves the
                                        // fragment running.
                                        ExportHelper.ExportPlaylist(getActivity(), data.getStringExtra("path"), mPlaylist.mName, idPlaylist, mFilterGroup, mOrder, position.intValue() + 1);
                                        Utils.ShowToast(R.string.process_ok, LazyIPTVApplication.getInstance().getApplicationContext());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Utils.ShowToast(R.string.error, LazyIPTVApplication.getInstance().getApplicationContext());
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                    break;
                // The "url" extra holds the comma-joined id list that the action mode put in from
                // getSelectedIDs, so every selected row gets the chosen bookmark folder in one
                // statement.
                case LazyIPTVConstants.RESULT_FRAGMENTPLAYLIST_ADDBOOKMARKGROUP:
                    DBHelperData dbHelper = LazyIPTVApplication.getInstance().GetDBHelperData();
                    dbHelper.database.execSQL(
                            "UPDATE playlist_items SET id_bookmark_folder=" + data.getLongExtra("id_folder", -1) +
                                    " WHERE _id IN (" + data.getStringExtra("url") + ")");
                    // Finishing the action mode triggers onDestroyActionMode, which rebuilds the
                    // adapter from the database.
                    if (mGroupActionMode != null) {
                        mGroupActionMode.finish();
                        Utils.ShowToast(R.string.process_ok, getActivity());
                    }
                    mPlaylistAdapter.notifyDataSetChanged();
                    break;
                case LazyIPTVConstants.RESULT_FRAGMENTPLAYLIST_EXPORT_GROUP:
                    // The format dialog is only shown while the action mode is still active,
                    // because getSelectedIDs reads the current checks and the callback finishes
                    // the mode afterwards.
                    if (mGroupActionMode != null)
                        UtilsDialogs.ShowListAdapter(getActivity(), getResources().getString(R.string.export_format),
                                new String[]{"m3u", "xspf"},
                                new UtilsDialogs.OnSelectListener() {
                                    @Override
                                    public void onSelect(Long position) {
                                        try {
                                            // Exports only the selected rows, named after the
                                            // playlist with a "-selected" suffix, using the same
                                            // 1-based format number as the full export.
                                            ExportHelper.ExportPlaylistID(getActivity(), data.getStringExtra("path"), mPlaylist.mName + "-selected", getSelectedIDs(), position.intValue() + 1);
                                            Utils.ShowToast(R.string.process_ok, LazyIPTVApplication.getInstance().getApplicationContext());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Utils.ShowToast(R.string.error, LazyIPTVApplication.getInstance().getApplicationContext());
                                        }
                                        // Runs whether or not the export threw, so the selection
                                        // always ends once a format was chosen.
                                        mGroupActionMode.finish();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inflates the menu and wires the search view; flagAllowReload stays false until the end so
     * restoring the saved query does not trigger a reload.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        flagAllowReload = false;
        inflater.inflate(R.menu.fragment_playlist, menu);
        //Иконка поиска
        final MenuItem SearchItem = menu.findItem(R.id.im_search);
        final SearchView sv = (SearchView) MenuItemCompat.getActionView(SearchItem);
        sv.setQueryHint(getResources().getString(R.string.search_channel));
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is ignored because the list is already filtered on every text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                //обновление
                if (flagAllowReload) setFilterStr(newText);
                return true;
            }
        });
        //делаем раскрытие
        MenuItemCompat.setOnActionExpandListener(SearchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view clears the filter so the full list comes back.
                if (flagAllowReload) setFilterStr("");
                return true;
            }
        });
        // When a filter is active after the menu is recreated, the search view is expanded and
        // refilled without submitting, then loses focus so the keyboard does not pop up.
        if (!mFilterStr.equals("")) {
            final String str = new String(mFilterStr);
            SearchItem.expandActionView();
            sv.setQuery(str.toString(), false);
            sv.clearFocus();
        }
        flagAllowReload = true;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving on stop keeps the last sort, view mode, sources and flags for the next time this
        // playlist is opened.
        SavePrefPreview();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps mPlaylist and the adapter across configuration changes,
        // which lets onActivityCreated rebind them instead of loading again.
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        list = (ListView) rootView.findViewById(R.id.list);
        grid = (GridView) rootView.findViewById(R.id.grid);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        // A pull-down gesture on this layout calls onRefresh; the scroll listeners in bindAdapter
        // enable it only at the top of the list.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        FontsHelper.setStylesFont(rootView);
        return rootView;
    }

    /**
     * Spinner changes are posted rather than done inline, so they run after the current callback
     * has returned.
     */
    Handler mHandler = new Handler();
    Runnable mRefreshSwipeRunubleOn = new Runnable() {
        @Override
        public void run() {
            TypedValue tv = new TypedValue();
            // The action bar height is resolved from the theme and used as the spinner's end
            // offset, so it appears below the action bar instead of under it.
            getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
            mSwipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(tv.resourceId));
            mSwipeRefreshLayout.setRefreshing(true);

        }
    };
    /**
     * Posted by the load callbacks once loading ends, whether it succeeded or not.
     */
    Runnable mRefreshSwipeRunubleOff = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Starts the action mode only if none is active; a position of -1, used by the group-operation
     * menu item, starts it with nothing checked. The mode is started before the row is checked
     * because onCreateActionMode switches the view to multiple choice, and setItemChecked records
     * nothing while choice mode is none.
     */
    void onListLongItemSelect(int pos) {
        if (mGroupActionMode == null) {
            AbsListView lV = getCurrentListView();
            mGroupActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new GroupActionMode());
            if (pos >= 0) lV.setItemChecked(pos, true);
            showActioModeTitle();
        }
    }

    /**
     * The playlist id travels in the arguments bundle, so it survives when the system recreates
     * the fragment.
     */
    public static FragmentPlaylist newInstance(long idPlaylist) {
        FragmentPlaylist f = new FragmentPlaylist();
        Bundle args = new Bundle();
        args.putLong("id_playlist", idPlaylist);
        f.setArguments(args);
        return f;
    }

    /**
     * Removes everything under list_root and inflates a fresh list or grid, so listeners and
     * checks of the old view are dropped. It then sets the subtitle, saves the settings and
     * restores the scroll position.
     */
    public void bindAdapter() {
        LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.list_root);
        switch (mModeView) {
            case LazyIPTVConstants.PLAYLISTVIEW_GRID_SMALL:
            case LazyIPTVConstants.PLAYLISTVIEW_GRID_BIG:
                ll.removeAllViews();
                grid = (GridView) LayoutInflater.from(getContext())
                        .inflate(R.layout.playlist_grid, null, false);
                ll.addView(grid);
                // The column count comes from integer resources, so it can differ between screen
                // configurations.
                if (mModeView == LazyIPTVConstants.PLAYLISTVIEW_GRID_SMALL)
                    grid.setNumColumns(getResources().getInteger(R.integer.numThumbsPlaylistSmall));
                else
                    grid.setNumColumns(getResources().getInteger(R.integer.numThumbsPlaylistBig));
                grid.setAdapter(mPlaylistAdapter);
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Outside the action mode a tap plays the channel at that position; inside
                        // it, the tap only toggles the view's selected state and refreshes the
                        // count in the title.
                        if (null == mGroupActionMode) {
                            PlaylistRecord pr = mPlaylist.getPlaylist().get(position);
                            PlayChannel(pr.mID, pr.mUrl, pr.mName);
                        } else {
                            view.setSelected(!view.isSelected());
                            showActioModeTitle();
                        }
                    }
                });
                grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                        // A long press on a grid cell looks up the program airing now for that
                        // channel's base id in the current source; whether one exists is passed to
                        // the adapter's option menu. Unlike the list, the grid does not start the
                        // action mode on a long press.
                        DBHelperEPG.TVProgramItem item = dbHelperTVProgram.GetProgramItemByBase(System.currentTimeMillis(), getCurrentTVSource(), mPlaylist.getPlaylist().get(position).mBaseIDChannel, 0);
                        mPlaylistAdapter.ShowOptionMenu(position, item != null, view);
                        return true;
                    }
                });
                grid.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Swipe refresh is enabled only when the first item is visible and its top
                        // sits at 0; otherwise a pull-down would be read as a refresh instead of
                        // scrolling up. An empty grid leaves it disabled.
                        boolean enable = false;

                        if (grid != null && grid.getChildCount() > 0) {
                            // check if the first item of the list is visible
                            boolean firstItemVisible = grid.getFirstVisiblePosition() == 0;
                            // check if the top of the first item is visible
                            boolean topOfFirstItemVisible = grid.getChildAt(0).getTop() == 0;
                            // enabling or disabling the refresh layout
                            enable = firstItemVisible && topOfFirstItemVisible;
                        }
                        mSwipeRefreshLayout.setEnabled(enable);
                    }
                });
                grid.setDrawSelectorOnTop(true);
                break;
            default:
                ll.removeAllViews();
                list = (ListView) LayoutInflater.from(getContext())
                        .inflate(R.layout.playlist_listview, null, false);
                ll.addView(list);
                list.setAdapter(mPlaylistAdapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (null == mGroupActionMode) {
                            PlaylistRecord pr = mPlaylist.getPlaylist().get(position);
                            PlayChannel(pr.mID, pr.mUrl, pr.mName);
                        } else {
                            view.setSelected(!view.isSelected());
                            showActioModeTitle();
                        }
                    }
                });
                list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                        onListLongItemSelect(position);
                        return true;
                    }
                });
                // The directional pad opens the selected row's controls: left clicks its logo
                // view, right clicks its submenu view. getChildAt takes an index among visible
                // children, so the position is made relative to the first visible row; with row 12
                // selected and row 10 at the top, child 2 is used.
                list.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // With no row selected there is no row to act on.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && list.getSelectedView() != null) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    View logo = ((ListView) v).getChildAt(list.getSelectedItemPosition() - list.getFirstVisiblePosition()).findViewById(R.id.logo);
                                    if (logo != null) {
                                        logo.performClick();
                                        return true;
                                    }
                                    break;
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    View submenu = ((ListView) v).getChildAt(list.getSelectedItemPosition() - list.getFirstVisiblePosition()).findViewById(R.id.submenu);
                                    if (submenu != null) {
                                        submenu.performClick();
                                        return true;
                                    }
                                    break;
                            }
                        }
                        // Keys not handled above return false so the list keeps its normal
                        // navigation.
                        return false;
                    }
                });
                list.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        boolean enable = false;

                        if (list != null && list.getChildCount() > 0) {
                            // check if the first item of the list is visible
                            boolean firstItemVisible = list.getFirstVisiblePosition() == 0;
                            // check if the top of the first item is visible
                            boolean topOfFirstItemVisible = list.getChildAt(0).getTop() == 0;
                            // enabling or disabling the refresh layout
                            enable = firstItemVisible && topOfFirstItemVisible;
                        }
                        mSwipeRefreshLayout.setEnabled(enable);
                    }
                });
                break;
        }
        // The subtitle is the channel-count label followed by the number of loaded records, plus
        // the radio label for radio playlists; before any playlist exists it shows a count of 0.
        String subTitle = "";
        if (mPlaylist != null) {
            int c = mPlaylist.getPlaylist().size();
            String res = getResources().getString(R.string.channels_count) + c +
                    ((mPlaylist.mIsRadio) ? " ," + getResources().getString(R.string.is_radio) : "");
            subTitle = res;
        } else
            subTitle = getResources().getString(R.string.channels_count) + "0";
        getCurrentActionBar().setSubtitle(subTitle);
        // Settings are saved on every rebind, so a view-mode change is stored at once and not only
        // on stop.
        SavePrefPreview();
        getCurrentListView().setSelection(positionInList);
    }

    /**
     * Playback is asked for by channel id only, with the playlist as source and the current UDP
     * id.
     */
    public void PlayChannel(final Long idChannel, String url, String name) {
        UtilsPlayer.PlayChannel(getActivity(), LazyIPTVConstants.SOURCE_PLAYLIST, idChannel, getCurrentUDP());
    }

    /**
     * Every key ends with the playlist id, so playlist 5 uses "order_5", "view_5", "tv_5" and so
     * on. The group and text filters are not saved, which is why onCreate always starts
     * unfiltered.
     */
    public void SavePrefPreview() {
        SharedPreferences editor = getActivity().getApplicationContext().getSharedPreferences(LazyIPTVConstants.PREFERENCE_MODES, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = editor.edit();
        mEditor.putInt("order_" + idPlaylist, mOrder);
        mEditor.putInt("view_" + idPlaylist, mModeView);
        mEditor.putLong("tv_" + idPlaylist, mIDSource);
        mEditor.putLong("udp_" + idPlaylist, mIDUdp);
        mEditor.putBoolean("icon_" + idPlaylist, mFlagUseExternalIcon);
        mEditor.putBoolean("number_" + idPlaylist, mFlagChannelNumbering);
        // commit writes synchronously, so the values are stored before this method returns.
        mEditor.commit();
    }

    /**
     * Three cases follow: with no playlist yet it is built and loaded; a retained playlist that is
     * still loading only gets the spinner back, as its load callback will bind later; otherwise
     * the retained adapter is bound to the new views. The menu is enabled last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        flagAllowReload = false;
        super.onActivityCreated(savedInstanceState);
        if (mPlaylist == null)
            buildAdapter();
        else if (mPlaylist.isLoading())
            mHandler.post(mRefreshSwipeRunubleOn);
        else
            bindAdapter();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(dbHelperData.GetPlaylistName(idPlaylist));
        // Passes the stored source id to the program-guide helper, which checks that source.
        dbHelperTVProgram.checkTVProgramSource(mIDSource);
        setHasOptionsMenu(true);
    }

    /**
     * Reads the arguments and per-playlist settings before any view exists. Missing keys fall back
     * to natural order, the app-wide view mode, the default program source, the default UDP and
     * both flags off.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        flagAllowReload = false;
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        idPlaylist = args.getLong("id_playlist");
        dbHelperTVProgram = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
        dbHelperData = LazyIPTVApplication.getInstance().GetDBHelperData();

        //Настройки просмотра
        SharedPreferences editor = getActivity().getApplicationContext().getSharedPreferences(LazyIPTVConstants.PREFERENCE_MODES, Context.MODE_PRIVATE);
        // Filters are reset on every creation; a retained instance keeps its fields, and
        // onActivityCreated reuses its playlist.
        mFilterGroup = 0l;
        mFilterStr = "";
        mOrder = editor.getInt("order_" + idPlaylist, LazyIPTVConstants.ORDER_NATURAL);
        mModeView = editor.getInt("view_" + idPlaylist, LazyIPTVApplication.getInstance().GetSettings().PlaylistModeView);
        mIDSource = editor.getLong("tv_" + idPlaylist, dbHelperTVProgram.GetDefaultIDTVProgramSource());
        mIDUdp = editor.getLong("udp_" + idPlaylist, dbHelperData.GetDefaultUDP());
        mFlagUseExternalIcon = editor.getBoolean("icon_" + idPlaylist, false);
        mFlagChannelNumbering = editor.getBoolean("number_" + idPlaylist, false);
        mFlagUseInitRule = true;

        // Records this playlist as the last one opened, in the default shared preferences rather
        // than the per-playlist file.
        SharedPreferences.Editor PEDIT = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        PEDIT.putLong("last_playlist", idPlaylist);
        PEDIT.commit();
    }

    /**
     * Captures the scroll position, builds a new Playlist with the current filters, order and load
     * callbacks, creates an adapter over the playlist's record list and binds it. The order
     * matters: the adapter needs the playlist's list, and bindAdapter needs the adapter.
     */
    public void buildAdapter() {
        // On the first build the views may not be ready yet, so any exception from reading the
        // position falls back to the top of the list.
        try {
            positionInList = getCurrentListView().getFirstVisiblePosition();
        } catch (Exception e) {
            positionInList = 0;
        }
        mPlaylist = new Playlist(idPlaylist, mFilterGroup, mFilterStr, mOrder, mFlagUseInitRule,
                new Playlist.OnLoadPlaylist() {
                    @Override
                    public void BeforeLoad() {
                        // The spinner is shown and both views lose their adapter, so nothing draws
                        // from the record list while the playlist refills it.
                        mHandler.post(mRefreshSwipeRunubleOn);
                        if (list != null) list.setAdapter(null);
                        if (grid != null) grid.setAdapter(null);
                    }

                    @Override
                    public void AfterLoadFromDB() {
                        if (mPlaylistAdapter != null) {
                            mPlaylistAdapter.notifyDataSetChanged();
                        }
                        bindAdapter();
                    }

                    @Override
                    public void AfterLoadFromFile(boolean errorLoading) {
                        // A failed or empty file load shows a toast, and only a non-empty result
                        // is saved. In both cases the playlist is re-read from the database 200 ms
                        // later, then the adapter is refreshed and rebound.
                        if (errorLoading || (mPlaylist.getPlaylist().size() <= 0)) {
                            Utils.ShowToast(R.string.error_loading_file_playlist_reload, getActivity());
                        } else
                            mPlaylist.save();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPlaylist.ReadPlaylistFromDB();
                                AfterLoadFromDB();
                                getActivity().invalidateOptionsMenu();
                                bindAdapter();
                            }
                        }, 200);
                        // The spinner is posted off right away, before the delayed re-read has
                        // run.
                        mHandler.post(mRefreshSwipeRunubleOff);
                    }

                    @Override
                    public void AfterLoadFromUrl(boolean errorLoading) {
                        try {
                            // A failed or empty download shows a toast and schedules a re-read
                            // from the database after 200 ms, keeping what was stored before; a
                            // good download is saved. The adapter is refreshed and rebound either
                            // way.
                            if (errorLoading || (mPlaylist.getPlaylist().size() <= 0)) {
                                Utils.ShowToast(R.string.error_loading_playlist_reload, getActivity());
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPlaylist.ReadPlaylistFromDB();
                                    }
                                }, 200);
                            } else
                                mPlaylist.save();
                            final PlaylistRecord pr;
                            if (mPlaylist.getPlaylist().size() > 0) pr = mPlaylist.getPlaylist().get(0);
                            else pr = null;
                            mPlaylistAdapter.notifyDataSetChanged();
                            getActivity().invalidateOptionsMenu();
                            bindAdapter();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Outside the try block, so the spinner stops even when the steps above
                        // threw.
                        mHandler.post(mRefreshSwipeRunubleOff);
                    }
                });
        // The adapter works on the list object returned by the playlist, which is why the load
        // callbacks only call notifyDataSetChanged after the playlist refills it.
        mPlaylistAdapter = new PlaylistAdapter(this, idPlaylist, getCurrentTVSource(), mPlaylist.getPlaylist(), mModeView,
                false, mPlaylist.mAlwaysUpdated,
                mFlagUseExternalIcon, mFlagChannelNumbering);
        bindAdapter();
    }

    /**
     * The field is kept so SavePrefPreview can store it, and the playlist applies the new order
     * itself.
     */
    public void setOrder(int order) {
        mOrder = order;
        mPlaylist.setOrder(mOrder);
    }

    public void setFilterStr(String filterstr) {
        // The query is lowercased before it is stored and passed on, so typing "News" filters with
        // "news".
        mFilterStr = filterstr.toLowerCase();
        mPlaylist.setFilterStr(mFilterStr, true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Group-filter items are matched by group first, because their item ids are group ids that
        // could equal other menu item ids.
        switch (item.getGroupId()) {
            case GROUP_FILTER:
                if (item.isCheckable()) item.setChecked(true);
                mFilterGroup = Long.valueOf(item.getItemId());
                // Negative submenu ids are passed through getIDGroupDB to get the group id the
                // playlist filters on.
                if (mFilterGroup < 0)
                    mFilterGroup = mPlaylist.getIDGroupDB(mFilterGroup);
                mPlaylist.setFilterGroup(mFilterGroup, true);
                break;
            default:
                switch (item.getItemId()) {
                    // The result of the edit screen returns under the new-item code, and
                    // onActivityResult re-reads the playlist.
                    case R.id.im_add:
                        Intent i = new Intent(getActivity(), ActivityEditPlaylistItem.class);
                        i.putExtra("id_playlist", idPlaylist);
                        startActivityForResult(i, LazyIPTVConstants.RESULT_ACTIVITYNEWPLAYLISTITEM_NEW);
                        break;
                    case R.id.im_modeview_list:
                        // Each view-mode item sets the mode, tells the adapter, rebuilds the view
                        // and refreshes the menu so the mode icon and check follow.
                        mModeView = LazyIPTVConstants.PLAYLISTVIEW_LIST;
                        mPlaylistAdapter.SetModeView(mModeView);
                        bindAdapter();
                        getActivity().invalidateOptionsMenu();
                        break;
                    case R.id.im_modeview_gridsmall:
                        mModeView = LazyIPTVConstants.PLAYLISTVIEW_GRID_SMALL;
                        mPlaylistAdapter.SetModeView(mModeView);
                        bindAdapter();
                        getActivity().invalidateOptionsMenu();
                        break;
                    case R.id.im_modeview_gridbig:
                        mModeView = LazyIPTVConstants.PLAYLISTVIEW_GRID_BIG;
                        mPlaylistAdapter.SetModeView(mModeView);
                        bindAdapter();
                        getActivity().invalidateOptionsMenu();
                        break;
                    case R.id.im_sort_natural:
                        item.setChecked(true);
                        setOrder(LazyIPTVConstants.ORDER_NATURAL);
                        getActivity().invalidateOptionsMenu();
                        break;
                    case R.id.im_sort_byname:
                        item.setChecked(true);
                        setOrder(LazyIPTVConstants.ORDER_BYNAME);
                        getActivity().invalidateOptionsMenu();
                        break;
                    case R.id.im_reload:
                        // Asks the playlist to reload its data; the load callbacks handle the
                        // spinner and rebinding.
                        mPlaylist.reload();
                        break;
                    case R.id.im_groupoperation:
                        // -1 opens the action mode with nothing checked.
                        onListLongItemSelect(-1);
                        break;
                    case R.id.im_useplaylisticons:
                        // Each toggle flips its flag, passes it to the adapter, redraws the rows
                        // and refreshes the menu so the checkmark follows.
                        mFlagUseExternalIcon = !mFlagUseExternalIcon;
                        mPlaylistAdapter.SetFlagUseExternalIcon(mFlagUseExternalIcon);
                        mPlaylistAdapter.notifyDataSetChanged();
                        getActivity().invalidateOptionsMenu();
                        break;
                    case R.id.im_numbering:
                        mFlagChannelNumbering = !mFlagChannelNumbering;
                        mPlaylistAdapter.SetFlagChannelNumbering(mFlagChannelNumbering);
                        mPlaylistAdapter.notifyDataSetChanged();
                        getActivity().invalidateOptionsMenu();
                        break;
                    case R.id.im_tvprogram:
                        // While the program-guide helper is locked the picker is not opened and a
                        // busy toast is shown instead.
                        if (dbHelperTVProgram.IsLocked()) {
                            Utils.ShowToast(R.string.tvsource_busy, getActivity());
                        } else {
                            Cursor cursor;
                            // Only active sources are offered, sorted by name; names and ids go
                            // into two parallel lists, so the dialog's position indexes both.
                            cursor = dbHelperTVProgram.database.rawQuery(
                                    "SELECT _id, name FROM tvprogram_source WHERE is_active=1 ORDER BY 2", null);
                            if (cursor.moveToFirst()) {
                                final ArrayList<String> values = new ArrayList<String>();
                                final ArrayList<Long> ids = new ArrayList<Long>();
                                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                    values.add(cursor.getString(1));
                                    ids.add(cursor.getLong(0));
                                }
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, values);
                                new AlertDialog.Builder(getActivity(),
                                        LazyIPTVConstants.popup_theme[LazyIPTVApplication.getInstance().GetSettings().Theme])
                                        .setTitle(R.string.used_tvsource)
                                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The stored choice is re-resolved through
                                                // getCurrentTVSource before it reaches the adapter,
                                                // so the adapter always gets an active source.
                                                mIDSource = ids.get(which);
                                                getActivity().invalidateOptionsMenu();
                                                mPlaylistAdapter.SetTVProgramSource(getCurrentTVSource());
                                                mPlaylistAdapter.notifyDataSetChanged();
                                            }
                                        }).create().show();
                            } else {
                                Utils.ShowToast(R.string.tvsource_notfound, getActivity());
                            }
                            cursor.close();
                        }
                        break;
                    case R.id.im_udp:
                        // The "not used" entry is always first with id -1, so position 0 clears
                        // the UDP choice and position n picks the nth row of the udp table sorted
                        // by ip.
                        final ArrayList<String> values = new ArrayList<String>();
                        final ArrayList<Long> ids = new ArrayList<Long>();
                        values.add(getActivity().getString(R.string.notuse));
                        ids.add(-1l);
                        Cursor cursor;
                        cursor = dbHelperData.database.rawQuery(
                                "SELECT * FROM udp ORDER BY ip", null);
                        if (cursor.moveToFirst()) {
                            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                values.add(
                                        cursor.getString(cursor.getColumnIndex("ip")) + ":" +
                                                cursor.getString(cursor.getColumnIndex("port"))
                                );
                                ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
                            }
                        }
                        cursor.close();
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, values);
                        new AlertDialog.Builder(getActivity(),
                                LazyIPTVConstants.popup_theme[LazyIPTVApplication.getInstance().GetSettings().Theme])
                                .setTitle(R.string.udp_used)
                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().invalidateOptionsMenu();
                                        // The new id is only used by later playback calls; it is
                                        // saved on the next SavePrefPreview.
                                        mIDUdp = ids.get(which);
                                    }
                                }).create().show();
                        break;
                    case R.id.im_export:
                        // The file picker's result comes back with the export request code, where
                        // the format is then chosen.
                        Intent intent = new Intent(LazyIPTVApplication.getInstance().getApplicationContext(), ActivitySelectFile.class);
                        intent.putExtra("title", getResources().getString(R.string.playlist_export));
                        intent.putExtra("action", getResources().getString(R.string.doit));
                        startActivityForResult(intent, LazyIPTVConstants.RESULT_FRAGMENTPLAYLIST_EXPORT);
                        break;
                }
                break;

        }
        // Every item is reported as handled, including those no case matched.
        return true;
    }

    public long getCurrentUDP() {
        return mIDUdp;
    }

    /**
     * Returns the stored source only if it is not negative and still active, otherwise the
     * default. For example, a stored 3 that was deactivated, or a stored -1, both give the default
     * source id.
     */
    public long getCurrentTVSource() {
        return mIDSource > -1 && dbHelperTVProgram.isActiveTVProgramSource(mIDSource) ? mIDSource : dbHelperTVProgram.GetDefaultIDTVProgramSource();
    }


    /**
     * Runs on every menu refresh. The guard is needed because collapsing the search view below
     * fires its collapse listener, which would otherwise clear the filter and reload.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        flagAllowReload = false;
        // While the guide is being updated the item shows an updating title instead of the source
        // name.
        MenuItem im = menu.findItem(R.id.im_tvprogram);
        if (dbHelperTVProgram.IsLocked())
            im.setTitle(R.string.tvprogram_update);
        else
            im.setTitle(getResources().getString(R.string.tvprogram) + ": " + dbHelperTVProgram.GetTVProgramSourceName(getCurrentTVSource()));
        MenuItem im_udp = menu.findItem(R.id.im_udp);
        // The UDP item is shown only for playlists that contain UDP streams.
        im_udp.setVisible(mPlaylist.hasUDP);
        if (mPlaylist.hasUDP)
            im_udp.setTitle(getResources().getString(R.string.udp) + ": " + dbHelperData.GetUDPName(getCurrentUDP()));

        MenuItem im_useplaylisticons = menu.findItem(R.id.im_useplaylisticons);
        im_useplaylisticons.setVisible(mPlaylist.hasExternalIcon);
        im_useplaylisticons.setChecked(mFlagUseExternalIcon);

        MenuItem im_numbering = menu.findItem(R.id.im_numbering);
        im_numbering.setChecked(mFlagChannelNumbering);

        switch (mOrder) {
            case LazyIPTVConstants.ORDER_NATURAL:
                menu.findItem(R.id.im_sort_natural).setChecked(true);
                break;
            case LazyIPTVConstants.ORDER_BYNAME:
                menu.findItem(R.id.im_sort_byname).setChecked(true);
                break;
        }
        // The group submenu is rebuilt each time: a "full list" entry with id 0, then one entry
        // per group. The entry matching mFilterGroup is checked, or "full list" when none matches,
        // and the group is made exclusively checkable so it behaves like radio buttons. Without
        // groups the whole item is hidden.
        MenuItem im_group = menu.findItem(R.id.im_group);
        ArrayList<Playlist.GroupPlaylist> res = mPlaylist.getGroupsPlaylist();
        if (res != null && res.size() > 0) {
            SubMenu smenu = im_group.getSubMenu();
            smenu.clear();
            MenuItem mi = smenu.add(GROUP_FILTER, 0, 0, R.string.full_list);
            MenuItem smi;
            boolean flagOwn = false;
            for (int i = 0; i < res.size(); i++) {
                smi = smenu.add(GROUP_FILTER, (int) res.get(i).mIDGroup, 0, res.get(i).mName);
                if (mFilterGroup.longValue() == res.get(i).mIDGroup) {
                    flagOwn = true;
                    smi.setChecked(true);
                }
            }
            if (!flagOwn) mi.setChecked(true);
            smenu.setGroupCheckable(GROUP_FILTER, true, true);
            im_group.setVisible(true);
        } else {
            im_group.setVisible(false);
        }
        // The mode submenu's check and the parent item's icon both follow mModeView, so the
        // toolbar shows the icon of the active mode.
        MenuItem im_modeview = menu.findItem(R.id.im_modeview);
        switch (mModeView) {
            case LazyIPTVConstants.PLAYLISTVIEW_LIST:
                MenuItem m = menu.findItem(R.id.im_modeview_list);
                m.setChecked(true);
                im_modeview.setIcon(m.getIcon());
                break;
            case LazyIPTVConstants.PLAYLISTVIEW_GRID_SMALL:
                MenuItem ms = menu.findItem(R.id.im_modeview_gridsmall);
                ms.setChecked(true);
                im_modeview.setIcon(ms.getIcon());
                break;
            case LazyIPTVConstants.PLAYLISTVIEW_GRID_BIG:
                MenuItem msb = menu.findItem(R.id.im_modeview_gridbig);
                msb.setChecked(true);
                im_modeview.setIcon(msb.getIcon());
                break;

        }

        //Закроем фильтр если он пустой
        if (mFilterStr != null)
            if (mFilterStr.equals("")) menu.findItem(R.id.im_search).collapseActionView();

        // Playlists that cannot reload hide the reload item, and always-updated ones hide the add
        // item.
        if (!mPlaylist.CanReload()) menu.findItem(R.id.im_reload).setVisible(false);
        if (mPlaylist.mAlwaysUpdated) menu.findItem(R.id.im_add).setVisible(false);

        flagAllowReload = true;
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; the redraw here shows changes made while the
        // fragment was not resumed.
        getActivity().registerReceiver(broadcastRefresh, new IntentFilter(LazyIPTVConstants.BROADCAST_TVPROGRAM_REFRESH));
        try {
            if (mPlaylistAdapter != null) mPlaylistAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here keeps registrations balanced with onResume, since each resume
        // registers the receiver again.
        getActivity().unregisterReceiver(broadcastRefresh);
    }

    /**
     * A refresh gesture during a load is ignored, so two reloads never overlap.
     */
    @Override
    public void onRefresh() {
        if (!mPlaylist.isLoading()) mPlaylist.reload();
    }

    /**
     * The action mode title is the checked-item count as text, for example "3"; without an active
     * mode nothing happens.
     */
    public void showActioModeTitle() {
        if (mGroupActionMode != null)
            mGroupActionMode.setTitle(getCurrentListView().getCheckedItemCount() + "");
    }

    /**
     * Select all channel in Playlist
     */
    private void selectAll() {
        // Checks every adapter position, then refreshes the count in the title.
        AbsListView lV = getCurrentListView();
        for (int i = 0; i < lV.getAdapter().getCount(); i++) lV.setItemChecked(i, true);
        showActioModeTitle();
    }

    /**
     * Unselect all channel in Playlist
     */
    private void unselectAll() {
        // Only positions the sparse array stores as true are unchecked; the others are already
        // unchecked.
        AbsListView lV = getCurrentListView();
        SparseBooleanArray sbArray = lV.getCheckedItemPositions();
        for (int i = 0; i < sbArray.size(); i++) {
            int key = sbArray.keyAt(i);
            if (sbArray.get(key)) lV.setItemChecked(key, false);
        }
        showActioModeTitle();
    }

    /**
     * Callbacks of the multi-select mode; each finished operation ends the mode, and
     * onDestroyActionMode then rebuilds the adapter so the database changes appear.
     */
    private final class GroupActionMode implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Every item returns true, so the mode stays open until a case finishes it.
            switch (item.getItemId()) {
                case R.id.im_am_delete:
                    // Deletion asks for confirmation first; both answers end the mode, and only
                    // the positive one deletes the selected rows.
                    UtilsDialogs.DialogYesNo(getActivity(), R.string.delete_fromplaylist, R.string.delete,
                            new UtilsDialogs.OnDialogInputListener() {
                                @Override
                                public void PositiveClick(String input) {
                                    DBHelperData dbHelper = LazyIPTVApplication.getInstance().GetDBHelperData();
                                    dbHelper.database.execSQL(
                                            "DELETE FROM playlist_items WHERE _id IN (" + getSelectedIDs() + ")");
                                    Utils.ShowToast(R.string.process_ok, getActivity());
                                    mGroupActionMode.finish();
                                }

                                @Override
                                public void NegativeClick() {
                                    mGroupActionMode.finish();
                                }
                            });
                    break;
                case R.id.im_am_select:
                    selectAll();
                    break;
                case R.id.im_am_unselect:
                    unselectAll();
                    break;
                case R.id.im_am_inverse:
                    inverseSelect();
                    break;
                case R.id.im_am_addbookmark:
                    // The selected ids travel in the "url" extra with id 0, and onActivityResult
                    // applies the chosen folder to all of them in one update.
                    Intent i = new Intent(getActivity(), ActivitySelectBookmarkFolder.class)
                            .putExtra("title", getResources().getString(R.string.add_bookmark))
                            .putExtra("subtitle", "")
                            .putExtra("recno", 0)
                            .putExtra("url", getSelectedIDs())
                            .putExtra("id", 0l);
                    startActivityForResult(i, LazyIPTVConstants.RESULT_FRAGMENTPLAYLIST_ADDBOOKMARKGROUP);
                    break;
                case R.id.im_parenlacontrol_enable:
                    // Turning parental control on needs no password, while turning it off below
                    // does.
                    DBHelperData dbHelper = LazyIPTVApplication.getInstance().GetDBHelperData();
                    dbHelper.database.execSQL(
                            "UPDATE playlist_items SET parentalcontrol=1 WHERE _id in (" + getSelectedIDs() + ")");
                    mGroupActionMode.finish();
                    break;
                case R.id.im_parenlacontrol_disable:
                    // The selected rows are cleared only after the password check reports success;
                    // cancelling leaves the mode open.
                    UtilsDialogs.DialogParentalControlCheckPassContent(getActivity(), true,
                            new UtilsDialogs.OnCheckPasswordListener() {
                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onPasswordOk() {
                                    DBHelperData dbHelper = LazyIPTVApplication.getInstance().GetDBHelperData();
                                    dbHelper.database.execSQL(
                                            "UPDATE playlist_items SET parentalcontrol=0 WHERE _id in (" + getSelectedIDs() + ")");
                                    mGroupActionMode.finish();
                                }
                            }
                    );
                    break;
                case R.id.im_am_copy:
                    // The user first picks a target playlist and then confirms; the copy is only
                    // made on the positive answer.
                    UtilsDialogs.SelectPlaylist(
                            getActivity(),
                            getActivity().getResources().getString(R.string.select_playlist),
                            true,
                            idPlaylist,
                            new UtilsDialogs.OnSelectListener() {
                                @Override
                                public void onSelect(final Long id) {
                                    UtilsDialogs.DialogYesNo(
                                            getActivity(),
                                            R.string.copy_in_playlist,
                                            R.string.doit,
                                            new UtilsDialogs.OnDialogInputListener() {
                                                @Override
                                                public void PositiveClick(String input) {
                                                    // INSERT ... SELECT copies only the listed columns
                                                    // into the target playlist, so columns such as the
                                                    // icon, bookmark folder and parental flag get the
                                                    // table's defaults in the copies.
                                                    dbHelperData.database.execSQL(
                                                            "INSERT INTO playlist_items (id_playlist,base_id_channel,name,url,type_stream,shift) " +
                                                                    "SELECT " + String.valueOf(id) +
                                                                    ",base_id_channel,name,url,type_stream,shift" +
                                                                    " FROM playlist_items" +
                                                                    " WHERE id_playlist=" + idPlaylist +
                                                                    " AND _id in (" + getSelectedIDs() + ")");
                                                    Utils.ShowToast(R.string.process_ok,
                                                            getActivity());
                                                    mGroupActionMode.finish();
                                                }

                                                @Override
                                                public void NegativeClick() {
                                                    mGroupActionMode.finish();
                                                }
                                            });

                                }

                                @Override
                                public void onCancel() {

                                }
                            }
                    );
                    break;
                case R.id.im_am_export:
                    // Uses its own request code, so onActivityResult exports only the selected
                    // rows rather than the whole playlist.
                    Intent intent = new Intent(LazyIPTVApplication.getInstance().getApplicationContext(), ActivitySelectFile.class);
                    intent.putExtra("title", getResources().getString(R.string.playlist_export));
                    intent.putExtra("action", getResources().getString(R.string.doit));
                    startActivityForResult(intent, LazyIPTVConstants.RESULT_FRAGMENTPLAYLIST_EXPORT_GROUP);
                    break;
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Multiple choice is switched on here, which is what lets the rows be checked while
            // the mode is active.
            mode.getMenuInflater().inflate(R.menu.fragment_playlist_actionmode, menu);
            getCurrentListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            return true;
        }

        /**
         * The field is cleared first so the title update inside unselectAll does nothing for a
         * closing mode. Checks are then removed, the view goes back to no choice mode, and the
         * adapter is rebuilt from the database to show the changes made by the group operations.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mGroupActionMode = null;
            unselectAll();
            getCurrentListView().clearChoices();
            getCurrentListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            buildAdapter();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The delete item is hidden for always-updated playlists, matching the hidden add item
            // in the main menu.
            menu.findItem(R.id.im_am_delete).setVisible(!mPlaylist.mAlwaysUpdated);
            return true;
        }

    }

}
