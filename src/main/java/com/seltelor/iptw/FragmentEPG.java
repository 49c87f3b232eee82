/*
 * Lists programme-guide sources with the number of channels each has, loaded by a cursor loader
 * from the TV-program database. While that database reports itself locked, a message box replaces
 * the list. The refresh broadcast, the adapter's callback, menu actions and activity results all
 * funnel into refrestList, which re-checks the lock and reloads. Tapping a source with channels
 * opens ActivityEPG for it, while a source without channels offers to start a download.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentEPG extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView list;
    EPGSourceCursorAdapter adapter;
    RelativeLayout messagebox;
    TextView alertMessage;

    /**
     * Reloads on the guide-refresh broadcast; registered in onResume and unregistered in onPause,
     * so it only fires while the fragment is resumed.
     */
    BroadcastReceiver broadcastRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refrestList();
        }
    };

    static class TVProgramSourceCursorLoader extends CursorLoader {

        public TVProgramSourceCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // The LEFT OUTER JOIN keeps sources with no channels, for which count(tc._id) yields
            // 0. GROUP BY 1 groups by the first column of ts.*, giving one row per source, sorted
            // by name.
            String rawquery = "SELECT ts.*, count(tc._id) count FROM tvprogram_source ts " +
                    "LEFT OUTER JOIN tvprogram_channels tc ON ts._id=tc.id_source " +
                    "GROUP BY 1 ORDER BY ts.name";

            // Runs on the loader's background thread; the returned cursor arrives in
            // onLoadFinished.
            return LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database.rawQuery(rawquery, null);
        }
    }

    /**
     * Shows the lock message or reloads the source list. forceLoad needs loader 0, created by
     * initLoader in onActivityCreated, which runs before onResume calls this.
     */
    public void refrestList() {
        if (LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked()) {
            messagebox.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            messagebox.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            getLoaderManager().getLoader(0).forceLoad();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(R.string.sourcetvprogram);
        ab.setSubtitle(null);

        // No column mapping is passed and the adapter starts with a null cursor until
        // onLoadFinished swaps one in; its callback reloads the list.
        adapter = new EPGSourceCursorAdapter(this,
                R.layout.item_tvprogram_source,
                null,
                new String[]{},
                new int[]{}, new Utils.OnAdapterListener() {
            @Override
            public void RefreshAdapter() {
                refrestList();
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                Cursor cursor = adapter.getCursor();

                // count is the per-source channel count from the loader query; id is the row id
                // the cursor adapter reports for this position.
                if (cursor.moveToPosition(position)) {
                    int count = cursor.getInt(cursor.getColumnIndex("count"));

                    if (count > 0) {
                        Intent intent = new Intent(getActivity(),
                                ActivityEPG.class);
                        intent.putExtra("id_source", id);
                        startActivity(intent);
                    } else {
                        // The source has no channels yet, so the user is asked whether to download
                        // its guide first.
                        UtilsDialogs.DialogYesNo(getActivity(), R.string.warning, R.string.tvprogrammanager_warning, R.string.download, new UtilsDialogs.OnDialogInputListener() {
                            @Override
                            public void NegativeClick() {

                            }

                            @Override
                            public void PositiveClick(String text) {

                                // An empty path is passed here, while a file selection passes a
                                // file name.
                                EPGServiceDownload.StartDownload(id, "");
                            }
                        });
                    }

                }
            }
        });

        list.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // D-pad right opens the selected row's submenu. getChildAt counts only
                        // visible rows, so the index is the selected position minus the first
                        // visible one; e.g. selected 7 with 5 first visible gives child 2.
                        // Returning true consumes the key, and every other path returns false so
                        // the ListView handles it.
                        case KeyEvent.KEYCODE_DPAD_RIGHT:

                            ListView internal = (ListView) v;
                            View visibleChild = internal.getChildAt(list.getSelectedItemPosition() - list.getFirstVisiblePosition());

                            if (visibleChild != null) {
                                View menu = visibleChild.findViewById(R.id.submenu);
                                if (menu != null) {
                                    menu.performClick();
                                    return true;
                                }
                            }

                    }
                }
                return false;
            }
        });

        // Creates loader 0 with this fragment as its callbacks; refrestList later forces it to
        // reload.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // The add-source editor's result reloads the list. A file selection brings "id" and
        // "filename" extras; -1 stands in when "id" is absent.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case LazyIPTVConstants.RESULT_FRAGMENTTVPROGRAMSOURCE_NEW:
                    refrestList();
                    break;
                case LazyIPTVConstants.RESULT_FRAGMENTTVPROGRAMSOURCE_UPDATEEPG:
                    String path = data.getStringExtra("filename");
                    EPGServiceDownload.StartDownload(data.getLongExtra("id", -1), path);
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
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new TVProgramSourceCursorLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_tvprogramsource, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tvprogramsource, container, false);

        list = (ListView) rootView.findViewById(R.id.list);
        messagebox = (RelativeLayout) rootView.findViewById(R.id.messagebox);
        alertMessage = (TextView) rootView.findViewById(R.id.alertMessage);
        TextView message = (TextView) rootView.findViewById(R.id.message);
        // Text of the message box shown while the database is locked.
        message.setText(R.string.tvprogram_update);
        FontsHelper.setStylesFont(rootView);
        return rootView;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The alert shows only when the query returns no sources.
        if (data.getCount() > 0)
            alertMessage.setVisibility(View.GONE);
        else
            alertMessage.setVisibility(View.VISIBLE);
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it holds nothing the loader is releasing.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so the event is consumed here even for ids not handled.
        switch (item.getItemId()) {
            case R.id.im_add:
                startActivityForResult(new Intent(getActivity(), ActivityEditTVProgramSource.class), LazyIPTVConstants.RESULT_FRAGMENTTVPROGRAMSOURCE_NEW);
                break;
            case R.id.im_add_preset:
                EPGHelper.SelectEPGPreset(getActivity(), new UtilsDialogs.OnSelectListener() {
                    @Override
                    public void onSelect(Long id) {
                        // Once a preset is chosen, the database's default-source check runs before
                        // the list reloads.
                        LazyIPTVApplication.getInstance().GetDBHelperTVProgram().CheckDefaultSource();
                        refrestList();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;

        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters from the application context it was registered on in onResume, keeping the
        // pair balanced.
        getActivity().getApplicationContext().getApplicationContext().unregisterReceiver(broadcastRefresh);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getApplicationContext().registerReceiver(broadcastRefresh, new IntentFilter(LazyIPTVConstants.BROADCAST_TVPROGRAM_REFRESH));

        refrestList();

    }

    public static FragmentEPG newInstance() {
        FragmentEPG f = new FragmentEPG();
        return f;
    }


}
