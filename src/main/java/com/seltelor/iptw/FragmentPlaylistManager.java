/*
 * Lists all playlists with the number of items in each, filtered to all, TV-only or radio-only,
 * and ordered by name or by p.lastupdate. The static mFilter and mOrder are the state shared with
 * PlaylistManagerCursorLoader. They are restored from saved instance state or, failing that, from
 * default preferences, and written back to preferences in onPause. Menu choices change them and
 * call refrestList, which updates the action bar subtitle and forces loader 0 to re-run. Clicking
 * a row passes through a parental-control password dialog before the activity opens that playlist.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class FragmentPlaylistManager extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    PlaylistManagerCursorAdapter adapter;
    ListView list;
    TextView alertMessage;

    /**
     * Any order other than ORDER_NAME makes the loader sort by p.lastupdate.
     */
    static final int ORDER_NATURAL = 1; //Изначальный порядок
    static final int ORDER_NAME = 2; //По имени

    static final int FILTER_ALL = 1; //Все плейлисты
    static final int FILTER_TV = 2; //Только ТВ
    static final int FILTER_RADIO = 3; //Только Радио

    /**
     * Static so the static loader class can read them without a fragment reference. They are
     * shared by every instance.
     */
    static int mFilter;
    static int mOrder;

    public static FragmentPlaylistManager newInstance() {
        return new FragmentPlaylistManager();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        supportActionBar.setTitle(R.string.managerplaylists);
        supportActionBar.setSubtitle(null);

        // Saved state wins over preferences. Preference defaults are FILTER_ALL and ORDER_NAME.
        if (savedInstanceState != null) {
            mFilter = savedInstanceState.getInt("filter");
            mOrder = savedInstanceState.getInt("order");
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mFilter = preferences.getInt("filter_pmanager", FILTER_ALL);
            mOrder = preferences.getInt("order_pmanager", ORDER_NAME);
        }

        // After a change from a row, the callback reloads the list and also refreshes the
        // activity's drawer.
        adapter = new PlaylistManagerCursorAdapter(
                getActivity(),
                this,
                0,
                null,
                new String[]{},
                new int[]{},
                new Utils.OnAdapterListener() {
                    @Override
                    public void RefreshAdapter() {
                        refrestList();
                        ((ActivityMain) getActivity()).modeSwitcherListener.RefreshDrawer();
                    }
                });

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                Cursor cursor = adapter.getCursor();
                boolean isParentalControl = false;
                // If the cursor cannot move to the clicked position, the row is treated as not
                // protected.
                if (cursor.moveToPosition(position)) {
                    isParentalControl = (cursor.getInt(cursor.getColumnIndex("parentalcontrol")) == 1);
                }

                UtilsDialogs.DialogParentalControlCheckPassContent(getActivity(), isParentalControl, new UtilsDialogs.OnCheckPasswordListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onPasswordOk() {
                        ActivityMain activityMain = (ActivityMain) getActivity();
                        activityMain.modeSwitcherListener.OpenPlaylist(id);
                        activityMain.modeSwitcherListener.ClearSelectionDrawer();
                    }
                });
            }
        });
        list.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // With no row selected there is no row to act on.
                if (event.getAction() == KeyEvent.ACTION_DOWN && list.getSelectedView() != null) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Converts the selected adapter position to a visible child index. For
                            // example, position 7 with first visible position 5 gives child 2.
                            View vm = ((ListView) v).getChildAt(list.getSelectedItemPosition() - list.getFirstVisiblePosition()).findViewById(R.id.submenu);
                            if (vm != null) {
                                vm.performClick();
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        });

        // Loader ID 0 is the one refrestList fetches with getLoader(0).
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result of the edit reloads the list. Other results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case LazyIPTVConstants.RESULT_FRAGMENTPLAYLISTMANAGER_REFRESH:
                    refrestList();
                    break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new PlaylistManagerCursorLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_playlistmanager, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_simplelist, container, false);
        list = (ListView) v.findViewById(R.id.list);
        alertMessage = (TextView) v.findViewById(R.id.alertMessage);
        FontsHelper.setStylesFont(v);
        return v;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With no playlists, the alert text replaces the empty list.
        if (data.getCount() > 0) {
            alertMessage.setVisibility(View.GONE);
        } else {
            alertMessage.setText(R.string.managerplaylist_alert);
            alertMessage.setVisibility(View.VISIBLE);
        }
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort or filter item sets the static state, checks itself and reloads. The method
        // returns true for every item, including those passed to super.
        switch (item.getItemId()) {
            case R.id.im_add:
                //Добавить новый плейлист
                ((ActivityMain) getActivity()).modeSwitcherListener.NewPlaylist(getActivity());
                break;

            case R.id.im_sort_natural:
                //Изначальный порядок
                mOrder = ORDER_NATURAL;
                item.setChecked(true);
                refrestList();
                break;

            case R.id.im_sort_byname:
                //По имени
                mOrder = ORDER_NAME;
                item.setChecked(true);
                refrestList();
                break;

            case R.id.im_filter_all:
                //Все плейлисты
                mFilter = FILTER_ALL;
                item.setChecked(true);
                refrestList();
                break;

            case R.id.im_filter_tv:
                //ТВ
                mFilter = FILTER_TV;
                item.setChecked(true);
                refrestList();
                break;

            case R.id.im_filter_radio:
                //Радио
                mFilter = FILTER_RADIO;
                item.setChecked(true);
                refrestList();
                break;

            default:
                super.onOptionsItemSelected(item);
                break;

        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The current filter and order are written to preferences with commit, which writes
        // synchronously, so the next fresh start without saved state reads them back.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("order_pmanager", mOrder);
        edit.putInt("filter_pmanager", mFilter);
        edit.commit();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Checks the menu entries that match the current state. A value outside the constants
        // leaves that group unchecked.
        switch (mOrder) {
            case ORDER_NATURAL:
                menu.findItem(R.id.im_sort_natural).setChecked(true);
                break;
            case ORDER_NAME:
                menu.findItem(R.id.im_sort_byname).setChecked(true);
                break;
        }
        switch (mFilter) {
            case FILTER_ALL:
                menu.findItem(R.id.im_filter_all).setChecked(true);
                break;
            case FILTER_TV:
                menu.findItem(R.id.im_filter_tv).setChecked(true);
                break;
            case FILTER_RADIO:
                menu.findItem(R.id.im_filter_radio).setChecked(true);
                break;
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        refrestList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("filter", mFilter);
        outState.putInt("order", mOrder);
        super.onSaveInstanceState(outState);
    }

    /**
     * Requires loader 0 to exist, so it only works after onActivityCreated has called initLoader.
     * It sets the subtitle for the filter first, then forces the reload.
     */
    public void refrestList() {
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        switch (mFilter) {
            case FILTER_ALL:
                supportActionBar.setSubtitle(null);
                break;
            case FILTER_TV:
                supportActionBar.setSubtitle(R.string.tv_playlists);
                break;
            case FILTER_RADIO:
                supportActionBar.setSubtitle(R.string.radio_playlists);
                break;
        }
        getLoaderManager().getLoader(0).forceLoad();

    }

    static class PlaylistManagerCursorLoader extends CursorLoader {
        public PlaylistManagerCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // The LEFT OUTER JOIN keeps playlists with no items; count(pi._id) skips NULLs, so
            // such playlists get countitems 0. The trailing space separates the optional WHERE
            // clause.
            StringBuffer querybuild = new StringBuffer()
                    .append("SELECT")
                    .append(" p.*,")
                    .append(" count(pi._id) countitems")
                    .append(" FROM playlists p")
                    .append(" LEFT OUTER JOIN playlist_items pi")
                    .append(" ON p._id=pi.id_playlist")
                    .append(" ");

            //фильтр
            switch (FragmentPlaylistManager.mFilter) {
                case FragmentPlaylistManager.FILTER_TV:
                    querybuild.append("WHERE p.is_radio=0");
                    break;
                case FragmentPlaylistManager.FILTER_RADIO:
                    querybuild.append("WHERE p.is_radio=1");
                    break;
            }
            // GROUP BY 1 groups by the first result column, the first column of p.*, which yields
            // one row per playlist with its item count.
            querybuild.append(" GROUP BY 1 ORDER BY ");

            //Сортировка
            if (FragmentPlaylistManager.mOrder == FragmentPlaylistManager.ORDER_NAME) {
                querybuild.append("p.name");
            } else {
                querybuild.append("p.lastupdate");
            }

            Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery(querybuild.toString(), null);
            return cursor;
        }
    }
}
