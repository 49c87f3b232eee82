package com.seltelor.iptw;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the channels of all playlists that match the "baseidchannel" extra or the search text
 * (the "channel" extra at start); a tap plays the channel.
 */
public class ActivityFindChannel extends AppCompatActivity {

    String mBaseIDChannel;
    String mFilterStr;
    SimpleCursorAdapter mAdapter;
    TextView mAlertMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simplelist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FontsHelper.setAllStylesFont(toolbar.getRootView(), 'r');
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.channel_search);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        mBaseIDChannel = getIntent().hasExtra("baseidchannel") ? getIntent().getStringExtra("baseidchannel") : "";
        mFilterStr = getIntent().hasExtra("channel") ? getIntent().getStringExtra("channel") : "";
        if (savedInstanceState != null) {
            mBaseIDChannel = savedInstanceState.getString("baseidchannel");
            mFilterStr = savedInstanceState.getString("filter");
        }

        mAlertMessage = (TextView) findViewById(R.id.alertMessage);
        mAlertMessage.setText(R.string.channel_notfount);
        mAdapter = new SimpleCursorAdapter(this, R.layout.item_find_channel, null,
                new String[]{"name", "playlist"}, new int[]{R.id.name, R.id.playlist}, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                LazyIPTVApplication.getInstance().ShowLogo((TextView) view.findViewById(R.id.firstletter),
                        (ImageView) view.findViewById(R.id.logo), cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("base_id_channel")), cursor.getString(cursor.getColumnIndex("url_icon")));
                FontsHelper.setStylesFont(view);
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UtilsPlayer.PlayChannel(ActivityFindChannel.this, LazyIPTVConstants.SOURCE_PLAYLIST, id,
                        LazyIPTVApplication.getInstance().GetDBHelperData().GetDefaultUDP());
            }
        });
        refreshList();
        FontsHelper.setStylesFont(findViewById(R.id.root));
    }

    /**
     * Channels whose base id matches, or whose name contains the search text. Without a base id
     * from the caller, the one that channels.db gives for the text is used.
     */
    void refreshList() {
        String baseID = !mBaseIDChannel.equals("") || mFilterStr.equals("") ? mBaseIDChannel :
                LazyIPTVApplication.getInstance().GetDBHelperChannels().getBaseIDChannel(mFilterStr);
        StringBuilder sql = new StringBuilder("SELECT pi._id, pi.name, p.name playlist, pi.base_id_channel, pi.url_icon " +
                "FROM playlist_items pi, playlists p WHERE pi.id_playlist=p._id");
        String[] args = null;
        if (!baseID.equals("") || !mFilterStr.equals("")) {
            sql.append(" AND ((pi.base_id_channel<>'' AND pi.base_id_channel=?) OR pi.name LIKE ?)");
            args = new String[]{baseID, "%" + mFilterStr + "%"};
        }
        sql.append(" ORDER BY pi.name, p.name");
        Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery(sql.toString(), args);
        mAlertMessage.setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
        mAdapter.changeCursor(cursor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_tvprogram, menu);
        MenuItem searchItem = menu.findItem(R.id.im_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.search_channel));
        if (!mFilterStr.equals("")) {
            String query = mFilterStr;
            searchItem.expandActionView();
            searchView.setQuery(query, false);
            searchView.clearFocus();
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (!newText.equals(mFilterStr)) {
                    mFilterStr = newText;
                    mBaseIDChannel = "";
                    refreshList();
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("baseidchannel", mBaseIDChannel);
        out.putString("filter", mFilterStr);
    }
}
