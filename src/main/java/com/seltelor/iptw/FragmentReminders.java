/*
 * Shows every row of the reminders table, ordered by time_start, through a single cursor loader,
 * and deletes a reminder after a yes/no confirmation when it is tapped. onCreateView inflates the
 * list and the alert text, and onActivityCreated attaches the adapter and starts loader 0.
 * refrestList reruns that loader when a reminder is removed, when the adapter asks for a refresh,
 * on each resume, and when the reminders-refresh broadcast arrives. The receiver is registered on
 * the application context in onResume and removed in onPause, so broadcasts are handled only while
 * the fragment is resumed.
 */
package com.seltelor.iptw;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class FragmentReminders extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
    ListView list;
    TextView alertMessage;
    RemindersCursorAdapter adapter;
    /**
     * Registered only between onResume and onPause.
     */
    BroadcastReceiver broadcastRefresh = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            refrestList();
        }
    };

    public static FragmentReminders newInstance()
    {
        return new FragmentReminders();
    }

    /**
     * Overrides loadInBackground with a raw query, so the content URI and other query fields of
     * CursorLoader are never set. The resulting cursor is delivered to onLoadFinished.
     */
    static class PlaylistManagerCursorLoader extends CursorLoader {
        public PlaylistManagerCursorLoader(Context context) {
            super(context);
        }
        @Override
        public Cursor loadInBackground() {
            return LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery(
                    "SELECT * FROM reminders ORDER BY time_start", null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must be an AppCompatActivity with a support action bar. Otherwise the
        // cast or setTitle throws.
        ActionBar mActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        mActionBar.setTitle(R.string.reminders);
        mActionBar.setSubtitle(null);

        // Create the adapter and attach it to the ListView
        adapter = new RemindersCursorAdapter(getActivity(),
                this,
                0,
                null,
                new String[] {},
                new int[] {},
                new Utils.OnAdapterListener() {
                    // Reloads the list and then the host's drawer. The host must be an
                    // ActivityMain for this cast.
                    @Override
                    public void RefreshAdapter() {
                        refrestList();
                        ((ActivityMain)getActivity()).modeSwitcherListener.RefreshDrawer();
                    }
                });
        // list was set in onCreateView, which runs before onActivityCreated.
        list.setAdapter(adapter);

        list.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    final int position, final long id) {
                UtilsDialogs.DialogYesNo(getActivity(),
                        R.string.remove_reminder,
                        R.string.remove,
                        new UtilsDialogs.OnDialogInputListener() {

                            @Override
                            public void PositiveClick(String name) {
                                // Removes the reminder whose item id the list reported for the
                                // tapped row, then reloads the list so that row disappears.
                                Reminder.removeReminder(id);
                                refrestList();
                            }

                            @Override
                            public void NegativeClick() {
                            }
                        });
            }

        });
        // Loader id 0 is the id refrestList fetches. getLoader(0) returns null until this has run,
        // and onResume comes after this point.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The fragment uses only one loader, so the id argument is not checked.
        return new FragmentReminders.PlaylistManagerCursorLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simplelist,
                container, false);
        list = (ListView) view.findViewById(R.id.list);
        alertMessage = (TextView) view.findViewById(R.id.alertMessage);
        FontsHelper.setStylesFont(view);
        return view;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // An empty result hides nothing: it shows the reminders alert text in place of the list
        // content.
        if (c.getCount()>0)
            alertMessage.setVisibility(View.GONE);
        else {
            alertMessage.setText(R.string.reminders_alert);
            alertMessage.setVisibility(View.VISIBLE);
        }
        // swapCursor hands the new cursor to the adapter. The loader, not the fragment, owns the
        // old one.
        adapter.swapCursor(c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is releasing.
        adapter.swapCursor(null);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Must unregister on the same context used in onResume. getApplicationContext of the
        // application context is that same application context.
        getActivity().getApplicationContext().getApplicationContext().unregisterReceiver(broadcastRefresh);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the receiver, then reloads the list to pick up changes made while paused, when
        // no broadcast could be received.
        getActivity().getApplicationContext().registerReceiver(broadcastRefresh, new IntentFilter(LazyIPTVConstants.BROADCAST_REMINDERS_REFRESH));
        refrestList();
    }

    public void refrestList() {
        // forceLoad reruns the query even if nothing is marked changed. The new cursor arrives
        // through onLoadFinished.
        getLoaderManager().getLoader(0).forceLoad();
    }

}
