/*
 * Lists the wizard playlists for one source id and hands a tapped entry to ActivityNewPlaylist.
 * onCreate reads the source id and collects the sorted group names. onActivityCreated attaches the
 * adapter and starts loader 0, whose WizardPlaylistCursorLoader queries wizard_playlists through
 * the static mIDSource and mFilterGroup. The options menu stores the chosen group in mFilterGroup
 * and forces a reload, as does onResume. WizardPlaylistAdapter binds each row and looks it up in
 * the user's playlists table to set the marker icons.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.content.Intent;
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

public class FragmentWizardPlaylists extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    WizardPlaylistAdapter mAdapter;
    ListView mList;
    /**
     * Static so the static loader class can read it; all instances share it, so the fragment
     * created last decides what is queried.
     */
    static long mIDSource;
    /**
     * Empty means the full list; otherwise matched as a substring of playlist_group.
     */
    static String mFilterGroup;
    TreeMap<String, Boolean> mGroupMap;
    static final int GROUP_FILTER = 1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Layout 0 and empty mappings suffice because getView inflates and binds rows itself.
        mAdapter = new WizardPlaylistAdapter(getActivity(), 0, null, new String[]{}, new int[]{});
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = mAdapter.getCursor();
                if (cursor.moveToPosition(position)) {
                    final String url = cursor.getString(cursor.getColumnIndex("url"));
                    Intent intent = new Intent(getActivity(), ActivityNewPlaylist.class);
                    // A url starting with "http" (which covers "https") or "ftp" opens as type 2;
                    // any other row opens as type 3, and its base64 "source" column is decoded and
                    // put on the clipboard before the activity starts.
                    if (url.startsWith("http") || url.startsWith("ftp")) {
                        intent.putExtra("type", 2);
                    } else {
                        intent.putExtra("type", 3);
                        Utils.SetClipboardText(getActivity(), "LazyIPTV playlist", Utils.decodeBase64(cursor.getString(cursor.getColumnIndex("source"))));
                    }
                    intent.putExtra("url", url);
                    intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                    // update_hours is passed as "autoupdate"; is_radio becomes a boolean in which
                    // only the value 1 counts as true.
                    intent.putExtra("autoupdate", cursor.getInt(cursor.getColumnIndex("update_hours")));
                    intent.putExtra("is_radio", cursor.getInt(cursor.getColumnIndex("is_radio")) == 1);
                    startActivity(intent);
                }
            }
        });
        // refreshList needs loader 0 to exist, and onResume calls it, so the loader is created
        // here first.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry "id_source"; without an arguments bundle this throws.
        mIDSource = getArguments().getLong("id_source");
        mFilterGroup = "";
        setHasOptionsMenu(true);
        // A retained fragment runs onCreate and the group scan once, while the views and adapter
        // are rebuilt on each configuration change.
        setRetainInstance(true);
        mGroupMap = new TreeMap<String, Boolean>();
        // One row per distinct non-empty playlist_group value for this source.
        Cursor c = LazyIPTVApplication.getInstance().GetDBHelperWizard().database.rawQuery("SELECT playlist_group FROM wizard_playlists WHERE id_source=" + mIDSource + " AND playlist_group<>'' GROUP BY playlist_group", null);
        if (c.moveToFirst()) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Comma-separated lists are split and trimmed: "New, Sport" adds the keys "New"
                // and "Sport", and repeats collapse in the map.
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
        WizardPlaylistCursorLoader loader = new WizardPlaylistCursorLoader(getActivity());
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
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only filter entries change state; other items are still reported as handled.
        if (item.getGroupId() == GROUP_FILTER) {
            item.setChecked(true);

            // Id 0 is "full list"; group entries all carry id 1, so the title names the group.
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
        // With no groups the filter item is hidden.
        if (mGroupMap.size() > 0) {
            SubMenu submenu = menu_item_filter.getSubMenu();
            // Cleared because this runs on every menu preparation and would otherwise add
            // duplicate entries.
            submenu.clear();
            MenuItem first_item = submenu.add(GROUP_FILTER, 0, 0, R.string.full_list);
            boolean isCheck = false;
            Iterator<Map.Entry<String, Boolean>> iterator = mGroupMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> entry = iterator.next();
                String group = entry.getKey();
                MenuItem item = submenu.add(GROUP_FILTER, 1, 0, group);
                // Checks the entry equal to the current filter, falling back to the full-list
                // entry when none matches.
                if (mFilterGroup.equals(group)) {
                    item.setChecked(true);
                    isCheck = true;
                }
            }
            if (!isCheck) {
                first_item.setChecked(true);
            }
            submenu.setGroupCheckable(GROUP_FILTER, true, true);
            menu_item_filter.setVisible(true);
        } else {
            menu_item_filter.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume, for example after returning from ActivityNewPlaylist, lets
        // the markers pick up playlists added there.
        refreshList();
    }

    public void refreshList() {
        // getLoader returns null before initLoader(0) has run, so this throws if called earlier.
        getLoaderManager().getLoader(0).forceLoad();
    }

    static class WizardPlaylistCursorLoader extends CursorLoader {

        public WizardPlaylistCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Filtering appends a LIKE with the group between % signs, so "TV" also matches
            // "HDTV"; single quotes are doubled before insertion.
            StringBuffer where = new StringBuffer("SELECT * FROM wizard_playlists WHERE id_source=" + mIDSource);
            if (!mFilterGroup.equals("")) {
                where.append(" AND playlist_group like '%");
                where.append(mFilterGroup.replace("'", "''"));
                where.append("%'");
            }
            where.append(" ORDER BY name");
            return LazyIPTVApplication.getInstance().GetDBHelperWizard().database.rawQuery(where.toString(), null);
        }
    }

    public class WizardPlaylistAdapter extends SimpleCursorAdapter {

        LayoutInflater mInflater;
        /**
         * The theme index is read once, when the adapter is built.
         */
        int theme;

        public WizardPlaylistAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            theme = LazyIPTVApplication.getInstance().GetSettings().Theme;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_wizard_playlists, parent, false);
                holder = new ViewHolder();
                holder.logo = (ImageView) convertView.findViewById(R.id.logo);
                holder.exists = (ImageView) convertView.findViewById(R.id.exists);
                holder.new_item = (ImageView) convertView.findViewById(R.id.newitem);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.url = (TextView) convertView.findViewById(R.id.url);
                holder.comment = (TextView) convertView.findViewById(R.id.comment);
                holder.date_update = (TextView) convertView.findViewById(R.id.date_update);
                holder.group = (TextView) convertView.findViewById(R.id.group);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String group = cursor.getString(cursor.getColumnIndex("playlist_group"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            // The icon table holds two entries per theme, plain then radio: theme 1 with is_radio
            // 1 picks index 3.
            holder.logo.setImageResource(LazyIPTVConstants.icon_playlistmanager_playlist[theme * 2 + cursor.getInt(cursor.getColumnIndex("is_radio"))]);
            holder.name.setText(name);
            Utils.setTextAndVisibility(holder.url, url);
            Utils.setTextAndVisibility(holder.comment, cursor.getString(cursor.getColumnIndex("comment")));
            Utils.setTextAndVisibility(holder.date_update, cursor.getString(cursor.getColumnIndex("date_update")));
            Utils.setTextAndVisibility(holder.group, group);
            // Auto-updated playlists are matched by url and the others by name, both with quotes
            // doubled; the flag is true when the lookup finds no row.
            boolean exists_in_my_list = Utils.GetSQLResultString(LazyIPTVApplication.getInstance().GetDBHelperData().database, "SELECT _id FROM playlists WHERE (always_updated=1 AND url='" + String.valueOf(url).replace("'", "''") + "') OR (always_updated=0 AND name='" + String.valueOf(name).replace("'", "''") + "')", "").equals("");
            holder.exists.setVisibility(exists_in_my_list ? View.VISIBLE : View.GONE);
            // playlist_group must not be null here; the new marker needs the group to contain
            // "new" in any letter case, as in "New, Sport", together with a true flag.
            holder.new_item.setVisibility((group.toLowerCase().contains("new") && exists_in_my_list) ? View.VISIBLE : View.GONE);
            FontsHelper.setStylesFont(convertView);
            return convertView;
        }

        public final class ViewHolder {
            ImageView logo;
            ImageView exists;
            ImageView new_item;
            TextView name;
            TextView url;
            TextView comment;
            TextView date_update;
            TextView group;
        }
    }
}
