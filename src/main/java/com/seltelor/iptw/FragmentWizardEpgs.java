/*
 * Lists the wizard EPG entries for one source id and lets the user copy a tapped entry into the
 * TV-program database. onCreate reads the source id and collects the sorted set of group names.
 * onActivityCreated attaches the adapter and starts loader 0, whose WizardEpgCursorLoader queries
 * the wizard database using the static mIDSource and mFilterGroup. The options menu turns the
 * group set into a single-choice filter: picking an entry stores the group in mFilterGroup and
 * forces loader 0 to reload. onLoadFinished swaps the new cursor into WizardEpgAdapter, which also
 * checks each row's url against tvprogram_source.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class FragmentWizardEpgs extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    WizardEpgAdapter mAdapter;
    ListView mList;
    /**
     * Static so that the static loader class can read it; every instance of this fragment writes
     * the same field, so the instance created last decides what the loader queries.
     */
    static long mIDSource;
    /**
     * Empty means no group filter; any other value is matched as a substring of epg_group.
     */
    static String mFilterGroup;
    static final int GROUP_FILTER = 1;
    /**
     * Keys are the distinct trimmed group names, kept sorted by the TreeMap, so the filter submenu
     * lists them alphabetically.
     */
    TreeMap<String, Boolean> mGroupMap;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Layout 0 and empty column mappings are passed because getView inflates and binds every
        // row itself; the cursor stays null until the loader delivers one.
        mAdapter = new WizardEpgAdapter(getActivity(), 0, null, new String[]{}, new int[]{});
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // While the TV-program database reports itself locked, no dialog opens and a busy
                // toast is shown instead.
                if (!LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked()) {
                    final Cursor cursor = mAdapter.getCursor();
                    if (cursor.moveToPosition(position)) {
                        UtilsDialogs.DialogYesNo(getActivity(), cursor.getString(cursor.getColumnIndex("name")), R.string.add_epg_from_wizard, R.string.add, new UtilsDialogs.OnDialogInputListener() {
                            @Override
                            public void PositiveClick(String value) {
                                // The adapter cursor is moved back to the tapped row, since
                                // binding rows moves it while the dialog is open.
                                cursor.moveToPosition(position);
                                // Copies name, url, comment and shift from the tapped row into a
                                // new EPG source; the reload that follows recomputes the row's
                                // marker icon.
                                EPGHelper.InsertEPGSource(LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database, cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("url")), cursor.getString(cursor.getColumnIndex("comment")), 0, 1, cursor.getInt(cursor.getColumnIndex("shift")));
                                Utils.ShowToast(R.string.wizard_epg_was_added, getActivity());
                                refreshList();
                            }

                            @Override
                            public void NegativeClick() {
                            }
                        });
                    }
                } else {
                    Utils.ShowToast(R.string.tvsource_busy, getActivity());
                }
            }
        });
        // Loader 0 must exist before refreshList runs, since refreshList fetches it by that id
        // without creating it.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry "id_source"; without an arguments bundle this line throws.
        mIDSource = getArguments().getLong("id_source");
        mFilterGroup = "";
        setHasOptionsMenu(true);
        // A retained fragment keeps this instance across configuration changes, so onCreate and
        // the group scan run once while the views and adapter are rebuilt in onCreateView and
        // onActivityCreated.
        setRetainInstance(true);
        mGroupMap = new TreeMap<String, Boolean>();
        // The long id is concatenated into the SQL; rows with an empty epg_group are left out, and
        // GROUP BY yields one row per distinct stored value.
        Cursor c = LazyIPTVApplication.getInstance().GetDBHelperWizard().database.rawQuery("SELECT epg_group FROM wizard_epg WHERE id_source=" + mIDSource + " AND epg_group<>'' GROUP BY epg_group", null);
        if (c.moveToFirst()) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // One stored value may list several comma-separated groups: rows "Sport, News" and
                // "News" give the keys "News" and "Sport", the duplicate collapsing in the map.
                String[] array = c.getString(0).split(",");
                for (int i = 0; i < array.length; i++) {
                    mGroupMap.put(array[i].trim(), false);
                }
                c.moveToNext();
            }
        }
        c.close();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        WizardEpgCursorLoader loader = new WizardEpgCursorLoader(getActivity());
        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_wizard_playlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simplelist, container, false);
        mList = (ListView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // CursorLoader closes the cursors it delivered, so the old cursor returned by swapCursor
        // is not closed here.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only filter entries change state; any other item is still reported as handled.
        if (item.getGroupId() == GROUP_FILTER) {
            item.setChecked(true);

            // Id 0 is the "full list" entry; every group entry is added with id 1, so its title is
            // what identifies the group.
            if (item.getItemId() == 0)
                mFilterGroup = "";
            else
                mFilterGroup = item.getTitle().toString();
            refreshList();
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menu_item_filter = menu.findItem(R.id.im_group);
        // With no groups the filter item is hidden instead of offering a submenu that holds only
        // "full list".
        if (mGroupMap.size() > 0) {
            SubMenu submenu = menu_item_filter.getSubMenu();
            // This runs each time the menu is prepared, so the submenu is cleared first to keep
            // entries from piling up.
            submenu.clear();
            MenuItem first_item = submenu.add(GROUP_FILTER, 0, 0, R.string.full_list);
            boolean isCheck = false;
            Iterator<Map.Entry<String, Boolean>> iterator = mGroupMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> entry = iterator.next();
                String group = entry.getKey();
                MenuItem item = submenu.add(GROUP_FILTER, 1, 0, group);
                // The entry whose title equals the current filter gets the check; when none
                // matches, including an empty filter, the full-list entry is checked.
                if (mFilterGroup.equals(group)) {
                    item.setChecked(true);
                    isCheck = true;
                }
            }
            if (!isCheck) {
                first_item.setChecked(true);
            }
            // Exclusive checking makes the filter entries behave as radio buttons.
            submenu.setGroupCheckable(GROUP_FILTER, true, true);
            menu_item_filter.setVisible(true);
        } else {
            menu_item_filter.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    public void refreshList() {
        // getLoader returns null until initLoader(0) has run.
        Loader<Cursor> loader = getLoaderManager().getLoader(0);
        loader.forceLoad();
    }

    static class WizardEpgCursorLoader extends CursorLoader {

        public WizardEpgCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Builds the query for the current id and, when filtering, appends a LIKE with the
            // group wrapped in %, so filter "TV" matches stored values such as "HDTV, Sport" too;
            // single quotes are doubled, turning Kid's into Kid''s.
            StringBuffer where = new StringBuffer("SELECT * FROM wizard_epg WHERE id_source=" + mIDSource);
            if (!mFilterGroup.equals("")) {
                where.append(" AND epg_group like '%");
                where.append(mFilterGroup.replace("'", "''"));
                where.append("%'");
            }
            where.append(" ORDER BY name");
            return LazyIPTVApplication.getInstance().GetDBHelperWizard().database.rawQuery(where.toString(), null);
        }
    }

    /**
     * Binds rows by hand through a ViewHolder instead of SimpleCursorAdapter's column mapping.
     */
    public class WizardEpgAdapter extends SimpleCursorAdapter {

        LayoutInflater mInflater;

        public WizardEpgAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A row view is inflated only when no recycled one is offered; the holder kept as its
            // tag saves repeated findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_wizard_epgs, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.exists = (ImageView) convertView.findViewById(R.id.exists);
                holder.url = (TextView) convertView.findViewById(R.id.url);
                holder.comment = (TextView) convertView.findViewById(R.id.comment);
                holder.date_update = (TextView) convertView.findViewById(R.id.date_update);
                holder.group = (TextView) convertView.findViewById(R.id.group);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Cursor cursor = getCursor();
            // This moves the adapter's shared cursor, which is why the click handler repositions
            // it before reading.
            cursor.moveToPosition(position);
            String url = cursor.getString(cursor.getColumnIndex("url"));
            holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
            Utils.setTextAndVisibility(holder.url, url);
            Utils.setTextAndVisibility(holder.comment, cursor.getString(cursor.getColumnIndex("comment")));
            Utils.setTextAndVisibility(holder.date_update, cursor.getString(cursor.getColumnIndex("dateupdate")));
            Utils.setTextAndVisibility(holder.group, cursor.getString(cursor.getColumnIndex("epg_group")));

            // While the database is locked the lookup is skipped, and the icon keeps whatever
            // visibility the recycled view last had.
            if (!LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked()) {
                String exists_url = Utils.GetSQLResultString(LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database, "SELECT _id FROM tvprogram_source WHERE url='" + String.valueOf(url).replace("'", "''") + "'", "");
                // The icon is shown when no tvprogram_source row has this url, that is, when the
                // lookup returned its "" default.
                holder.exists.setVisibility(exists_url.equals("") ? View.VISIBLE : View.GONE);
            }

            FontsHelper.setStylesFont(convertView);
            return convertView;
        }

        public final class ViewHolder {
            ImageView exists;
            TextView name;
            TextView url;
            TextView comment;
            TextView date_update;
            TextView group;
        }
    }
}
