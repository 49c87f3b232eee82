/*
 * Robolectric tests for the playlist manager, the opened-playlist fragment, the channel editors,
 * group operations and export, the start page and the file picker. Before each test, playlists()
 * inserts a TV playlist with three items (two of them in a News group) and a second playlist with
 * one item. Each test then acts through menus, popups, dialogs and activity results and checks
 * database rows or the visible state. Several tests point TV at a served copy of
 * PlaylistAddTest.M3U and compare the stored rows with M3U_ROWS to show a reload or update
 * happened.
 */
package com.seltelor.iptw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

public class PlaylistScreensTest extends AppTest {

    ActivityMain main;
    DBHelperData db;
    long tv, radio, news, cnn, euronews, mtv;

    @Before
    public void playlists() {
        main = startMain();
        db = LazyIPTVApplication.getInstance().GetDBHelperData();
        tv = db.InsertPlaylist("TV", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, false, 1000, 0);
        // A Radio is the only playlist inserted with true as the fifth argument; the radio filter
        // later keeps it alone, and the copy and share dialogs offer it as their first entry.
        radio = db.InsertPlaylist("A Radio", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, true, 2000, 0);
        news = db.InsertPlaylistGroup(tv, "News");
        // cnn and euronews share the News group and mtv has none; mtv's URL carries a query with
        // two parameters joined by &, which the export test checks for escaping.
        cnn = db.InsertPlaylistItem(tv, "cnn", "CNN International", "http://127.0.0.1/cnn", "", -1, news, 0, 0);
        euronews = db.InsertPlaylistItem(tv, "euronews", "Euronews", "udp://@239.0.0.1:1234", "", -1, news, 0, 0);
        mtv = db.InsertPlaylistItem(tv, "mtv", "MTV", "http://127.0.0.1/mtv?a=1&b=2", "", -1, 0, 0, 0);
        db.InsertPlaylistItem(radio, "", "Jazz", "http://127.0.0.1/jazz", "", -1, 0, 0, 0);
    }

    /**
     * Opens the manager through the mode switcher and waits until its cursor has at least one row,
     * then lays out main so getChildAt works on the list.
     */
    FragmentPlaylistManager openManager() throws Exception {
        main.modeSwitcherListener.OpenPlaylistManager();
        ShadowLooper.idleMainLooper();
        final FragmentPlaylistManager manager = (FragmentPlaylistManager) current();
        waitFor(() -> manager.adapter.getCursor() != null && manager.adapter.getCount() > 0);
        layout(main);
        return manager;
    }

    Object current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Builds a fresh row view from the adapter, so the text can be read even at positions with no
     * laid-out child.
     */
    static String rowName(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void managerFiltersSortsAndOpens() throws Exception {
        FragmentPlaylistManager manager = openManager();
        // Rows read name (item count), and the default order puts A Radio before TV.
        assertEquals("A Radio (1)", rowName(manager.list, 0));
        assertEquals("TV (3)", rowName(manager.list, 1));

        // The radio filter leaves one row; switching back to all and sorting naturally puts TV
        // first. The wait checks the first row as well as the count, because a count of 2 alone
        // can be reached before the sort applies.
        shadowOf(main).clickMenuItem(R.id.im_filter_radio);
        waitFor(() -> manager.adapter.getCount() == 1);
        assertEquals("A Radio (1)", rowName(manager.list, 0));
        shadowOf(main).clickMenuItem(R.id.im_filter_all);
        shadowOf(main).clickMenuItem(R.id.im_sort_natural);
        waitFor(() -> manager.adapter.getCount() == 2 && rowName(manager.list, 0).startsWith("TV"));
        assertEquals("TV (3)", rowName(manager.list, 0));

        // im_add opens a dialog that contains a list.
        shadowOf(main).clickMenuItem(R.id.im_add);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class));

        // Clicking the TV row opens FragmentPlaylist in the content frame once the looper runs.
        manager.list.performItemClick(null, 0, tv);
        ShadowLooper.idleMainLooper();
        assertTrue(current() instanceof FragmentPlaylist);
    }

    @Test
    public void managerAsksThePasswordOfALockedPlaylist() throws Exception {
        Settings.saveEnableParentalControl(main, true);
        Settings.savePassParentalControl(main, "1234");
        LazyIPTVApplication.getInstance().GetSettings().ReadSetting();
        db.SetParentalControlPlaylist(tv, true);
        FragmentPlaylistManager manager = openManager();
        // With TV locked, clicking its row (position 1 in the default order) keeps the manager
        // showing and opens the keypad; entering 1234 and then OK opens the playlist.
        manager.list.performItemClick(null, 1, tv);
        ShadowLooper.idleMainLooper();
        assertTrue(current() instanceof FragmentPlaylistManager);
        View pad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (int key : new int[]{R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.ok})
            pad.findViewById(key).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current() instanceof FragmentPlaylist);
    }

    @Test
    public void managerRowPopup() throws Exception {
        Settings.saveEnableParentalControl(main, true);
        LazyIPTVApplication.getInstance().GetSettings().ReadSetting();
        db.database.execSQL("UPDATE playlists SET type=2 WHERE _id=" + tv);
        FragmentPlaylistManager manager = openManager();
        // Row 1 is TV in the default order. Each popup action below is checked directly in the
        // database or in the drawer.
        View row = manager.list.getChildAt(1);

        clickPopup(row.findViewById(R.id.submenu), R.id.im_edit);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityEditPlaylist.class.getName(), edit.getComponent().getClassName());
        assertEquals(tv, edit.getLongExtra("id", 0));

        // Turning in-drawer off clears in_drawer and removes TV from the drawer adapter straight
        // away.
        clickPopup(row.findViewById(R.id.submenu), R.id.im_indrawer_off);
        assertEquals(0, Utils.GetSQLResultInt(db.database, "SELECT in_drawer FROM playlists WHERE _id=" + tv, -1));
        for (int i = 0; i < main.mDrawerAdapter.getCount(); i++)
            assertFalse("TV".equals(main.mDrawerAdapter.getItem(i).getTitle()));

        clickPopup(row.findViewById(R.id.submenu), R.id.im_parenlacontrol_enable);
        assertTrue(db.GetParentalControlPlaylist(tv));

        clickPopup(row.findViewById(R.id.submenu), R.id.im_alwaysupdate_on);
        assertEquals(1, Utils.GetSQLResultInt(db.database, "SELECT always_updated FROM playlists WHERE _id=" + tv, -1));

        // Deleting after confirmation removes the playlist together with all of its items.
        clickPopup(row.findViewById(R.id.submenu), R.id.im_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(db.ExistPlaylist(tv));
        assertEquals(0, Utils.GetSQLResultInt(db.database, "SELECT count(*) FROM playlist_items WHERE id_playlist=" + tv, -1));
    }

    /**
     * Opens a playlist through the shared helper and returns the fragment now in the content
     * frame.
     */
    FragmentPlaylist openPlaylist(long id) {
        openPlaylist(main, id);
        return (FragmentPlaylist) current();
    }

    @Test
    public void openPlaylistViewsSearchGroupsAndSort() throws Exception {
        FragmentPlaylist playlist = openPlaylist(tv);
        // The subtitle counts the three items, and the view starts out as a ListView.
        assertEquals("Channels: 3", main.getSupportActionBar().getSubtitle());
        assertTrue(find(playlist.getView(), AbsListView.class) instanceof ListView);

        // The small and big grid modes swap in a GridView with 4 and 2 columns; a layout pass is
        // needed before the column count can be read.
        shadowOf(main).clickMenuItem(R.id.im_modeview_gridsmall);
        layout(main);
        assertTrue(find(playlist.getView(), AbsListView.class) instanceof GridView);
        assertEquals(4, ((GridView) find(playlist.getView(), AbsListView.class)).getNumColumns());
        shadowOf(main).clickMenuItem(R.id.im_modeview_gridbig);
        layout(main);
        assertEquals(2, ((GridView) find(playlist.getView(), AbsListView.class)).getNumColumns());
        shadowOf(main).clickMenuItem(R.id.im_modeview_list);
        assertTrue(find(playlist.getView(), AbsListView.class) instanceof ListView);

        // Sorting by name orders the fragment's mPlaylist alphabetically, with CNN International
        // first and MTV last.
        shadowOf(main).clickMenuItem(R.id.im_sort_byname);
        assertEquals("CNN International", ((Playlist) field(playlist, "mPlaylist")).getPlaylist().get(0).mName);
        assertEquals("MTV", ((Playlist) field(playlist, "mPlaylist")).getPlaylist().get(2).mName);

        // The menu is rebuilt so the search view exists. The query EURO, in different case, still
        // matches only Euronews, and clearing it restores all three items.
        main.invalidateOptionsMenu();
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.im_search).getActionView();
        search.setQuery("EURO", false);
        assertEquals(1, ((Playlist) field(playlist, "mPlaylist")).getPlaylist().size());
        search.setQuery("", false);
        assertEquals(3, ((Playlist) field(playlist, "mPlaylist")).getPlaylist().size());

        // The group submenu uses each group's row id as its menu item id, so the News entry is
        // found by casting news to int; selecting it leaves that group's two channels.
        android.view.MenuItem group = shadowOf(main).getOptionsMenu().findItem(R.id.im_group);
        assertTrue(group.isVisible());
        android.view.MenuItem newsFilter = group.getSubMenu().findItem((int) news);
        assertEquals("News", newsFilter.getTitle());
        playlist.onOptionsItemSelected(newsFilter);
        assertEquals(2, ((Playlist) field(playlist, "mPlaylist")).getPlaylist().size());

        shadowOf(main).clickMenuItem(R.id.im_numbering);
        assertTrue(playlist.mFlagChannelNumbering);

        // Position 0 is still CNN International after the name sort and the group filter, so it
        // plays the cnn URL.
        PlaylistScreensTest.assertPlays(main, playlist, 0, "http://127.0.0.1/cnn");
    }

    /**
     * Clicks an item in whichever list or grid the fragment shows and checks the URL wrapped in
     * the chooser that follows.
     */
    static void assertPlays(Activity activity, FragmentPlaylist playlist, int position, String url) throws Exception {
        AbsListView list = find(playlist.getView(), AbsListView.class);
        list.performItemClick(null, position, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void udpProxyAndReloadOfAUrlPlaylist() throws Exception {
        String base = serve("/tv.m3u", PlaylistAddTest.M3U.getBytes("UTF-8"));
        // TV is pointed at the served M3U and a proxy row is added, which makes the UDP menu item
        // visible.
        db.database.execSQL("UPDATE playlists SET type=2, url=? WHERE _id=" + tv, new Object[]{base + "/tv.m3u"});
        db.database.execSQL("INSERT INTO udp (ip, port, use_default) VALUES ('127.0.0.1', 4022, 0)");
        final FragmentPlaylist playlist = openPlaylist(tv);

        main.invalidateOptionsMenu();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.im_udp).isVisible());
        shadowOf(main).clickMenuItem(R.id.im_udp);
        // Picking the second entry of the UDP dialog assigns the proxy and gives a positive
        // current UDP id; the same is then done with a newly inserted active TV guide source.
        pickInLatestDialog(1);
        assertTrue(playlist.getCurrentUDP() > 0);

        LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database.execSQL(
                "INSERT INTO tvprogram_source (name, url, is_active) VALUES ('Guide', 'http://127.0.0.1/guide.xml', 1)");
        shadowOf(main).clickMenuItem(R.id.im_tvprogram);
        pickInLatestDialog(0);
        assertTrue(playlist.getCurrentTVSource() > 0);

        // Refreshing reloads from the served file. The wait ends only when loading has stopped and
        // the third item is BBC One HD, after which the stored rows must equal M3U_ROWS.
        playlist.onRefresh();
        waitFor(() -> !((Playlist) field(playlist, "mPlaylist")).isLoading() && ((Playlist) field(playlist, "mPlaylist")).getPlaylist().size() == 3
                && "BBC One HD".equals(((Playlist) field(playlist, "mPlaylist")).getPlaylist().get(2).mName));
        assertEquals(PlaylistAddTest.M3U_ROWS, PlaylistAddTest.channels(tv));
    }

    @Test
    public void aDueUrlPlaylistUpdatesWhenItOpens() throws Exception {
        String base = serve("/tv.m3u", PlaylistAddTest.M3U.getBytes("UTF-8"));
        // update_hours=1 with lastupdate=0 makes the playlist due, so simply opening it downloads
        // the file and replaces its items.
        db.database.execSQL("UPDATE playlists SET type=2, always_updated=1, update_hours=1, lastupdate=0, url=? WHERE _id=" + tv,
                new Object[]{base + "/tv.m3u"});
        openPlaylist(tv);
        waitFor(() -> PlaylistAddTest.channels(tv).equals(PlaylistAddTest.M3U_ROWS));
        assertEquals(PlaylistAddTest.M3U_ROWS, PlaylistAddTest.channels(tv));
    }

    @Test
    public void addEditAndShareChannels() {
        FragmentPlaylist playlist = openPlaylist(tv);
        shadowOf(main).clickMenuItem(R.id.im_add);
        Intent add = shadowOf(main).getNextStartedActivity();
        // The add menu starts ActivityEditPlaylistItem, and saving derives the base id discovery
        // from the name Discovery HD.
        ActivityEditPlaylistItem editor = Robolectric.buildActivity(ActivityEditPlaylistItem.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText("Discovery HD");
        ((EditText) editor.findViewById(R.id.url)).setText("http://127.0.0.1/discovery");
        editor.findViewById(R.id.save).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("discovery", Utils.GetSQLResultString(db.database, "SELECT base_id_channel FROM playlist_items WHERE name='Discovery HD'", ""));

        // A text share sent to ActivityEditPlaylistItem is split into a name and a URL. The app
        // must have exactly one text/plain ACTION_SEND handler, and the first playlist offered in
        // the dialog is A Radio, where the item lands.
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Jazz FM http://127.0.0.1/jazzfm")
                .setClass(main, ActivityEditPlaylistItem.class);
        assertEquals(1, main.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setPackage(main.getPackageName()), 0).size());
        editor = Robolectric.buildActivity(ActivityEditPlaylistItem.class, shared).setup().get();
        pickInLatestDialog(0);
        assertEquals("Jazz FM", ((EditText) editor.findViewById(R.id.name)).getText().toString());
        editor.findViewById(R.id.save).performClick();
        assertEquals(radio, Utils.GetSQLResultLong(db.database, "SELECT id_playlist FROM playlist_items WHERE name='Jazz FM'", 0));
    }

    @Test
    public void channelPopup() throws Exception {
        Settings.saveEnableParentalControl(main, true);
        LazyIPTVApplication.getInstance().GetSettings().ReadSetting();
        FragmentPlaylist playlist = openPlaylist(tv);
        ListView list = (ListView) find(playlist.getView(), AbsListView.class);
        // Row 0 is CNN International.
        View row = list.getChildAt(0);

        // Copying to the first offered playlist adds a CNN International row to A Radio.
        clickPopup(row.findViewById(R.id.submenu), R.id.im_copy);
        pickInLatestDialog(0);
        assertEquals(1, Utils.GetSQLResultInt(db.database, "SELECT count(*) FROM playlist_items WHERE id_playlist=" + radio + " AND name='CNN International'", 0));

        // Sharing wraps a text intent holding the channel URL in a chooser.
        clickPopup(row.findViewById(R.id.submenu), R.id.im_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("http://127.0.0.1/cnn", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Changing the channel starts ActivitySelectChannel; returning base_id_channel together
        // with the item id stores the new base id on that row.
        clickPopup(row.findViewById(R.id.submenu), R.id.im_changechannel);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySelectChannel.class.getName(), link.getComponent().getClassName());
        shadowOf(main).receiveResult(link, Activity.RESULT_OK, new Intent().putExtra("base_id_channel", "bbc_one")
                .putExtra("id", cnn).putExtra("intdata", 0));
        assertEquals("bbc_one", Utils.GetSQLResultString(db.database, "SELECT base_id_channel FROM playlist_items WHERE _id=" + cnn, ""));

        clickPopup(row.findViewById(R.id.submenu), R.id.im_changeicon);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        clickPopup(row.findViewById(R.id.submenu), R.id.im_parenlacontrol_enable);
        assertTrue(db.GetParentalControlPlaylistItem(cnn));

        // Row 2 is MTV, and its delete entry removes the row with no confirmation dialog.
        clickPopup(list.getChildAt(2).findViewById(R.id.submenu), R.id.im_delete);
        assertEquals(0, Utils.GetSQLResultInt(db.database, "SELECT count(*) FROM playlist_items WHERE _id=" + mtv, -1));
    }

    @Test
    public void groupOperationsAndExport() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        FragmentPlaylist playlist = openPlaylist(tv);
        // Exporting first asks for a folder, returned in the path extra of an activity result, and
        // then for a format; entry 0 writes TV.m3u in that folder with group titles.
        shadowOf(main).clickMenuItem(R.id.im_export);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("path", dir.getPath()));
        pickInLatestDialog(0);
        String m3u = new String(Files.readAllBytes(new File(dir, "TV.m3u").toPath()), "UTF-8");
        assertTrue(m3u, m3u.startsWith("#EXTM3U") && m3u.contains("group-title=\"News\"") && m3u.contains("http://127.0.0.1/mtv"));

        // Group mode starts an action mode whose menu is read from mGroupActionMode. Select all
        // checks 3 rows, and inverse then clears them all.
        shadowOf(main).clickMenuItem(R.id.im_groupoperation);
        AbsListView list = find(playlist.getView(), AbsListView.class);
        android.view.Menu menu = ((android.support.v7.view.ActionMode) field(playlist, "mGroupActionMode")).getMenu();
        menu.performIdentifierAction(R.id.im_am_select, 0);
        assertEquals(3, list.getCheckedItemCount());
        menu.performIdentifierAction(R.id.im_am_inverse, 0);
        assertEquals(0, list.getCheckedItemCount());
        // Rows 0 and 2 are cnn and mtv; exporting them with format entry 1 writes TV-selected.xspf
        // without the udp channel.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        menu.performIdentifierAction(R.id.im_am_export, 0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("path", dir.getPath()));
        pickInLatestDialog(1);
        String xspf = new String(Files.readAllBytes(new File(dir, "TV-selected.xspf").toPath()), "UTF-8");
        assertTrue(xspf, xspf.contains("http://127.0.0.1/cnn") && xspf.contains("http://127.0.0.1/mtv") && !xspf.contains("239.0.0.1"));
        // Parsing the exported file back must keep the & query intact, which shows the URL
        // survives escaping and unescaping; parceFile returns false for this readable file.
        Playlist back = new Playlist(0, false);
        assertFalse(back.parceFile(new File(dir, "TV-selected.xspf").getPath(), false));
        assertEquals("http://127.0.0.1/mtv?a=1&b=2", back.getPlaylist().get(0).mUrl);

        // Each block restarts group mode and re-reads the list and the action-mode menu before
        // checking new rows.
        shadowOf(main).clickMenuItem(R.id.im_groupoperation);
        list = find(playlist.getView(), AbsListView.class);
        menu = ((android.support.v7.view.ActionMode) field(playlist, "mGroupActionMode")).getMenu();
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        menu.performIdentifierAction(R.id.im_parenlacontrol_enable, 0);
        assertTrue(db.GetParentalControlPlaylistItem(cnn) && db.GetParentalControlPlaylistItem(mtv) && !db.GetParentalControlPlaylistItem(euronews));

        shadowOf(main).clickMenuItem(R.id.im_groupoperation);
        list = find(playlist.getView(), AbsListView.class);
        menu = ((android.support.v7.view.ActionMode) field(playlist, "mGroupActionMode")).getMenu();
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // Adding cnn and euronews to bookmarks starts ActivitySelectBookmarkFolder. Returning
        // folder id 5 with the url extra it was given tags both rows with that folder.
        menu.performIdentifierAction(R.id.im_am_addbookmark, 0);
        Intent folder = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySelectBookmarkFolder.class.getName(), folder.getComponent().getClassName());
        shadowOf(main).receiveResult(folder, Activity.RESULT_OK, new Intent().putExtra("id_folder", 5L).putExtra("url", folder.getStringExtra("url")));
        assertEquals(2, Utils.GetSQLResultInt(db.database, "SELECT count(*) FROM playlist_items WHERE id_bookmark_folder=5", 0));

        shadowOf(main).clickMenuItem(R.id.im_groupoperation);
        list = find(playlist.getView(), AbsListView.class);
        menu = ((android.support.v7.view.ActionMode) field(playlist, "mGroupActionMode")).getMenu();
        // Copying euronews to the first offered playlist needs a confirmation before A Radio gets
        // the row.
        list.setItemChecked(1, true);
        menu.performIdentifierAction(R.id.im_am_copy, 0);
        pickInLatestDialog(0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Utils.GetSQLResultInt(db.database, "SELECT count(*) FROM playlist_items WHERE id_playlist=" + radio + " AND name='Euronews'", 0));

        shadowOf(main).clickMenuItem(R.id.im_groupoperation);
        list = find(playlist.getView(), AbsListView.class);
        menu = ((android.support.v7.view.ActionMode) field(playlist, "mGroupActionMode")).getMenu();
        // Deleting rows 0 and 1 after confirmation leaves only MTV in TV.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        menu.performIdentifierAction(R.id.im_am_delete, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("MTV", Utils.GetSQLResultString(db.database, "SELECT group_concat(name) FROM playlist_items WHERE id_playlist=" + tv, ""));
    }

    @Test
    public void aChannelOfADuePlaylistIsUpdatedBeforeItPlays() throws Exception {
        // The playlist is made due, as in aDueUrlPlaylistUpdatesWhenItOpens; the start page is the
        // current fragment because no playlist has been opened yet.
        String base = serve("/tv.m3u", PlaylistAddTest.M3U.getBytes("UTF-8"));
        db.database.execSQL("UPDATE playlists SET type=2, always_updated=1, update_hours=1, lastupdate=0, url=? WHERE _id=" + tv,
                new Object[]{base + "/tv.m3u"});
        FragmentStartpage page = (FragmentStartpage) current();
        // A start-page record for euronews is added, and its tile, the last one in the grid, is
        // clicked.
        page.insertIntoDB(FragmentStartpage.STARTPAGE_TYPEREC_SHOWCHANNEL, euronews, 100);
        page.BuildContent();
        page.mGrid.performItemClick(null, page.mAdapter.getCount() - 1, 0);
        // peekNextStartedActivity does not pop, so the launch stays queued for the read below. By
        // then the playlist has been updated, and the played URL is M3U's http euronews address,
        // not the udp address stored in setup.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(PlaylistAddTest.M3U_ROWS, PlaylistAddTest.channels(tv));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("http://127.0.0.1/euronews", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void fileBrowserFiltersPicksFilesAndFolders() throws Exception {
        // Builds a folder holding a subfolder, an m3u file and a txt file, and stores it under the
        // path preference, which the picker opens.
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "browse");
        new File(root, "sub").mkdirs();
        Files.write(new File(root, "tv.m3u").toPath(), "#EXTM3U".getBytes());
        Files.write(new File(root, "notes.txt").toPath(), "x".getBytes());
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("path", root.getPath()).commit();

        Intent intent = new Intent(main, ActivitySelectFile.class).putExtra("title", "Pick").putExtra("ext", "m3u");
        ActivitySelectFile picker = Robolectric.buildActivity(ActivitySelectFile.class, intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list);
        // new.m3u is written after the picker is built. Granting the permission (0 is
        // PERMISSION_GRANTED) makes the picker list the folder, and the adapter and list counts
        // must agree.
        Files.write(new File(root, "new.m3u").toPath(), "#EXTM3U".getBytes());
        picker.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(list.getAdapter().getCount(), list.getCount());
        StringBuilder names = new StringBuilder();
        int file = -1, sub = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = ((com.seltelor.filebrowser.FileBrowser.FileBrowserItem) list.getAdapter().getItem(i)).getFilename();
            names.append(name).append(';');
            if ("tv.m3u".equals(name)) file = i;
            if ("sub".equals(name)) sub = i;
        }
        // With the ext extra set to m3u, notes.txt is filtered out and no action button shows;
        // tapping tv.m3u returns its path in the filename extra.
        assertFalse(names.toString(), names.toString().contains("notes.txt"));
        assertEquals(View.GONE, picker.findViewById(R.id.button_action).getVisibility());
        list.performItemClick(null, file, 0);
        assertEquals(new File(root, "tv.m3u").getPath(), shadowOf(picker).getResultIntent().getStringExtra("filename"));

        // With an action extra instead, tapping the subfolder and pressing the action button
        // returns that folder's path. sub is the index found in the first listing, so both
        // listings must order their entries the same way.
        intent = new Intent(main, ActivitySelectFile.class).putExtra("title", "Folder").putExtra("action", "Select");
        picker = Robolectric.buildActivity(ActivitySelectFile.class, intent).setup().get();
        list = (ListView) picker.findViewById(R.id.list);
        list.performItemClick(null, sub, 0);
        picker.findViewById(R.id.button_action).performClick();
        assertEquals(new File(root, "sub").getPath(), shadowOf(picker).getResultIntent().getStringExtra("path"));
    }
}
