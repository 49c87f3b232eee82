package com.seltelor.iptw;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The start: a drawer of sections and the screen of the chosen one. Fragments reach the other
 * sections through modeSwitcherListener.
 */
public class ActivityMain extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Drawer actions, kept in DrawerItem.mActionMode; a playlist row keeps its id in mActionID.
    static final int MODE_STARTPAGE = 1;
    static final int MODE_PLAYLISTMANAGER = 2;
    static final int MODE_PLAYLIST = 3;
    static final int MODE_BOOKMARKS = 4;
    static final int MODE_HISTORY = 5;
    static final int MODE_REMINDERS = 6;
    static final int MODE_TVSOURCES = 7;
    static final int MODE_WIZARDS = 8;
    static final int MODE_SETTINGS = 9;

    // Values of set_onstart (Settings.ModeOnstart).
    static final int ONSTART_STARTPAGE = 1;
    static final int ONSTART_LASTPLAYLIST = 2;
    static final int ONSTART_PLAYLISTMANAGER = 3;
    static final int ONSTART_BOOKMARKS = 4;

    private static boolean sStarted = false;

    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ActionBarDrawerToggle mDrawerToggle;
    DrawerListAdapter mDrawerAdapter;

    public interface OnModeSwitcherListener {
        void OpenBookmarks();

        void OpenHistory();

        void OpenPlaylistManager();

        void OpenReminders();

        void OpenTVProgramSource();

        void NewPlaylist(Activity activity);

        void OpenPlaylist(long id);

        void FindChannels();

        void FindTVShow();

        void ClearSelectionDrawer();

        void RefreshDrawer();
    }

    public OnModeSwitcherListener modeSwitcherListener = new OnModeSwitcherListener() {
        @Override
        public void OpenBookmarks() {
            showFragment(FragmentBookmarks.newInstance(false));
        }

        @Override
        public void OpenHistory() {
            showFragment(FragmentHistory.newInstance());
        }

        @Override
        public void OpenPlaylistManager() {
            showFragment(FragmentPlaylistManager.newInstance());
        }

        @Override
        public void OpenReminders() {
            showFragment(FragmentReminders.newInstance());
        }

        @Override
        public void OpenTVProgramSource() {
            showFragment(FragmentEPG.newInstance());
        }

        @Override
        public void NewPlaylist(final Activity activity) {
            int theme = LazyIPTVApplication.getInstance().GetSettings().Theme;
            final Integer[] types = {LazyIPTVConstants.TYPE_PLAYLIST_FILE, LazyIPTVConstants.TYPE_PLAYLIST_URL,
                    LazyIPTVConstants.TYPE_PLAYLIST_CLIPBOARD, LazyIPTVConstants.TYPE_PLAYLIST_EMPTY};
            Integer[] titles = {R.string.new_playlist_file, R.string.new_playlist_url, R.string.new_playlist_clipboard, R.string.new_playlist_empty};
            Integer[] icons = {LazyIPTVConstants.icon_popup_file[theme], LazyIPTVConstants.icon_popup_url[theme],
                    LazyIPTVConstants.icon_popup_clipboard[theme], LazyIPTVConstants.icon_popup_empty[theme]};
            new AlertDialog.Builder(activity, LazyIPTVConstants.popup_theme[theme])
                    .setTitle(R.string.new_playlist)
                    .setAdapter(new ArrayIconAdapter(activity, titles, icons), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivityForResult(new Intent(activity, ActivityNewPlaylist.class)
                                    .putExtra("type", types[which]), LazyIPTVConstants.RESULT_ACTIVITYMAIN_NEWPLAYLIST);
                        }
                    })
                    .show();
        }

        @Override
        public void OpenPlaylist(long id) {
            if (LazyIPTVApplication.getInstance().GetDBHelperData().ExistPlaylist(id))
                showFragment(FragmentPlaylist.newInstance(id));
        }

        @Override
        public void FindChannels() {
            startActivity(new Intent(ActivityMain.this, ActivityFindChannel.class));
        }

        @Override
        public void FindTVShow() {
            startActivity(new Intent(ActivityMain.this, ActivityFindTVShow.class));
        }

        @Override
        public void ClearSelectionDrawer() {
            mDrawerList.clearChoices();
            mDrawerAdapter.notifyDataSetChanged();
            mDrawerLayout.closeDrawer(mDrawerList);
        }

        @Override
        public void RefreshDrawer() {
            BuildDrawer();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FontsHelper.setAllStylesFont(toolbar, 'r');

        if (!sStarted) {
            sStarted = true;
            LazyIPTVApplication.getInstance().runOnStart(this);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DrawerItem item = mDrawerAdapter.getDrawerItem(position);
                mDrawerList.setItemChecked(position, true);
                mDrawerLayout.closeDrawer(mDrawerList);
                openMode(item.mActionMode, item.mActionID);
            }
        });
        BuildDrawer();

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        if (savedInstanceState == null) {
            if (!openFromIntent(getIntent()))
                openOnStart();
        }
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openFromIntent(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * The "id" and "source" extras of StreamService's notification open that playlist or
     * bookmarks.
     */
    boolean openFromIntent(Intent intent) {
        int source = intent.getIntExtra("source", -1);
        long id = intent.getLongExtra("id", -1);
        switch (source) {
            case LazyIPTVConstants.SOURCE_PLAYLIST:
                modeSwitcherListener.OpenPlaylist(id);
                return true;
            case LazyIPTVConstants.SOURCE_BOOKMARKS:
                modeSwitcherListener.OpenBookmarks();
                return true;
            case LazyIPTVConstants.SOURCE_HISTORY:
                modeSwitcherListener.OpenHistory();
                return true;
        }
        return false;
    }

    void openOnStart() {
        long lastPlaylist = PreferenceManager.getDefaultSharedPreferences(this).getLong("last_playlist", -1);
        switch (LazyIPTVApplication.getInstance().GetSettings().ModeOnstart) {
            case ONSTART_LASTPLAYLIST:
                if (LazyIPTVApplication.getInstance().GetDBHelperData().ExistPlaylist(lastPlaylist))
                    modeSwitcherListener.OpenPlaylist(lastPlaylist);
                else
                    showFragment(FragmentStartpage.newInstance());
                break;
            case ONSTART_PLAYLISTMANAGER:
                modeSwitcherListener.OpenPlaylistManager();
                break;
            case ONSTART_BOOKMARKS:
                modeSwitcherListener.OpenBookmarks();
                break;
            default:
                showFragment(FragmentStartpage.newInstance());
                break;
        }
    }

    void openMode(int mode, long id) {
        switch (mode) {
            case MODE_STARTPAGE:
                showFragment(FragmentStartpage.newInstance());
                break;
            case MODE_PLAYLISTMANAGER:
                modeSwitcherListener.OpenPlaylistManager();
                break;
            case MODE_PLAYLIST:
                modeSwitcherListener.OpenPlaylist(id);
                break;
            case MODE_BOOKMARKS:
                modeSwitcherListener.OpenBookmarks();
                break;
            case MODE_HISTORY:
                modeSwitcherListener.OpenHistory();
                break;
            case MODE_REMINDERS:
                modeSwitcherListener.OpenReminders();
                break;
            case MODE_TVSOURCES:
                modeSwitcherListener.OpenTVProgramSource();
                break;
            case MODE_WIZARDS:
                showFragment(FragmentWizards.newInstance());
                break;
            case MODE_SETTINGS:
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (current != null)
                    getSupportFragmentManager().beginTransaction().remove(current).commitNow();
                getFragmentManager().beginTransaction().replace(R.id.content_frame, FragmentPreference.newInstance()).commit();
                getSupportActionBar().setTitle(R.string.settings);
                getSupportActionBar().setSubtitle(null);
                invalidateOptionsMenu();
                break;
        }
    }

    void showFragment(Fragment fragment) {
        android.app.Fragment preference = getFragmentManager().findFragmentById(R.id.content_frame);
        if (preference != null)
            getFragmentManager().beginTransaction().remove(preference).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Sections first, then each playlist marked in_drawer with its channel count.
     */
    public void BuildDrawer() {
        int theme = LazyIPTVApplication.getInstance().GetSettings().Theme;
        ArrayList<DrawerItem> items = new ArrayList<>();
        items.add(new DrawerItem(getString(R.string.drawer_main)));
        items.add(new DrawerItem(MODE_STARTPAGE, 0, getString(R.string.review), LazyIPTVConstants.icon_startpage_showplaylist[theme]));
        items.add(new DrawerItem(MODE_PLAYLISTMANAGER, 0, getString(R.string.managerplaylists), LazyIPTVConstants.icon_startpage_managerplaylists[theme]));
        items.add(new DrawerItem(MODE_BOOKMARKS, 0, getString(R.string.bookmark), LazyIPTVConstants.icon_startpage_bookmarks[theme]));
        items.add(new DrawerItem(MODE_HISTORY, 0, getString(R.string.history), LazyIPTVConstants.icon_startpage_history[theme]));
        items.add(new DrawerItem(MODE_REMINDERS, 0, getString(R.string.reminders), LazyIPTVConstants.icon_startpage_reminders[theme]));
        items.add(new DrawerItem(MODE_TVSOURCES, 0, getString(R.string.sourcetvprogram), LazyIPTVConstants.icon_startpage_tvsources[theme]));
        items.add(new DrawerItem(MODE_WIZARDS, 0, getString(R.string.wizards), android.R.drawable.ic_menu_manage));
        items.add(new DrawerItem(MODE_SETTINGS, 0, getString(R.string.settings), android.R.drawable.ic_menu_preferences));

        Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery(
                "SELECT p._id, p.name, p.is_radio, (SELECT count(*) FROM playlist_items pi WHERE pi.id_playlist=p._id) " +
                        "FROM playlists p WHERE p.in_drawer=1 ORDER BY p.name", null);
        if (cursor.getCount() > 0)
            items.add(new DrawerItem(getString(R.string.playlists)));
        while (cursor.moveToNext()) {
            items.add(new DrawerItem(MODE_PLAYLIST, (int) cursor.getLong(0), cursor.getString(1), cursor.getString(3),
                    LazyIPTVConstants.icon_playlistmanager_playlist[theme * 2 + (cursor.getInt(2) == 1 ? 1 : 0)]));
        }
        cursor.close();

        mDrawerAdapter = new DrawerListAdapter(this, items);
        mDrawerList.setAdapter(mDrawerAdapter);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Settings settings = LazyIPTVApplication.getInstance().GetSettings();
        int theme = settings.Theme, font = settings.Font;
        String lang = settings.Lang;
        settings.ReadSetting();
        // The screens are built again in a changed theme, font or language.
        if (theme != settings.Theme || font != settings.Font || !lang.equals(settings.Lang))
            recreate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        switch (requestCode) {
            case LazyIPTVConstants.RESULT_ACTIVITYMAIN_NEWPLAYLIST:
                BuildDrawer();
                modeSwitcherListener.OpenPlaylist(data.getLongExtra("id", -1));
                break;
            case LazyIPTVConstants.RESULT_ACTIVITYPREFERENCE_BACKUP:
                try {
                    String name = LazyIPTVConstants.BACKUP_PREFIX + "-" +
                            new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + "." + LazyIPTVConstants.BACKUP_EXT;
                    Utils.copyFile(getDatabasePath(DBHelperData.DB_NAME), new File(data.getStringExtra("path"), name));
                    Utils.ShowToast(R.string.process_ok, this);
                } catch (IOException e) {
                    e.printStackTrace();
                    Utils.ShowToast(R.string.error, this);
                }
                break;
            case LazyIPTVConstants.RESULT_ACTIVITYPREFERENCE_RESTORE:
                try {
                    LazyIPTVApplication.getInstance().GetDBHelperData().close();
                    // The helpers open again on their next use, from the restored file or, if the copy fails, the old one.
                    LazyIPTVApplication.getInstance().RestartApp();
                    Utils.copyFile(new File(data.getStringExtra("filename")), getDatabasePath(DBHelperData.DB_NAME));
                    Utils.ShowToast(R.string.process_ok, this);
                } catch (IOException e) {
                    e.printStackTrace();
                    Utils.ShowToast(R.string.error, this);
                }
                BuildDrawer();
                break;
        }
    }
}
