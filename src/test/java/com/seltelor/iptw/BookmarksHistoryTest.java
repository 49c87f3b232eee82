/*
 * Tests bookmarks and history through the UI of ActivityMain. Before each test a fresh activity is
 * started and the database gets playlists TV and HD, folders News and Music, and five channels.
 * CNN is in News and MTV in Music, and BBC 1 and BBC One HD share the bbc_one id across the two
 * playlists. Each test drives popups, dialogs and menus through the AppTest helpers and then
 * checks adapters, toasts, started intents and SQL rows. Steps within a test depend on the list
 * state left by the step before.
 */
package com.seltelor.iptw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BookmarksHistoryTest extends AppTest {

    ActivityMain main;
    DBHelperData db;
    long tv, hd, news, music, cnn, bbc, bbcHd, euronews, mtv;

    @Before
    public void bookmarks() {
        main = startMain();
        db = LazyIPTVApplication.getInstance().GetDBHelperData();
        tv = db.InsertPlaylist("TV", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, false, 1000, 0);
        hd = db.InsertPlaylist("HD", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, false, 1000, 0);
        news = db.InsertBookmark("News", 0);
        music = db.InsertBookmark("Music", 0);
        // The sixth argument is the bookmark folder. The tests treat 0 as bookmarked with no
        // folder, which shows at the root, and -1 as not bookmarked.
        cnn = db.InsertPlaylistItem(tv, "cnn", "CNN", "http://127.0.0.1/cnn", "", news, 0, 0, 0);
        bbc = db.InsertPlaylistItem(tv, "bbc_one", "BBC 1", "http://127.0.0.1/bbc", "", 0, 0, 0, 0);
        bbcHd = db.InsertPlaylistItem(hd, "bbc_one", "BBC One HD", "http://127.0.0.1/bbchd", "", 0, 0, 0, 0);
        euronews = db.InsertPlaylistItem(tv, "", "Euronews", "http://127.0.0.1/euronews", "", 0, 0, 0, 0);
        mtv = db.InsertPlaylistItem(tv, "mtv", "MTV", "http://127.0.0.1/mtv", "", music, 0, 0, 0);
    }

    @Test
    public void addToBookmarksPicksOrCreatesAFolder() throws Exception {
        // Inserted last with -1, so Discovery is row 4 of TV and is not yet bookmarked.
        long discovery = db.InsertPlaylistItem(tv, "discovery", "Discovery", "http://127.0.0.1/discovery", "", -1, 0, 0, 0);
        ListView rows = openPlaylist(main, tv);
        // Turning the bookmark on starts the folder picker, with the channel name as its subtitle.
        clickPopup(rows.getChildAt(4).findViewById(R.id.submenu), R.id.im_bookmark_on);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals("Discovery", pick.getStringExtra("subtitle"));

        // The picker is built from that same intent. Its root lists the existing folders, Music
        // first.
        ActivitySelectBookmarkFolder select = Robolectric.buildActivity(ActivitySelectBookmarkFolder.class, pick).setup().get();
        ListView folders = (ListView) select.findViewById(R.id.list);
        assertEquals("Music", folders.getAdapter().getItem(0));
        shadowOf(select).clickMenuItem(R.id.im_addfolder);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.value)).setText(" ");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals(select.getString(R.string.incorrect_folder), ShadowToast.getTextOfLatestToast());
        shadowOf(select).clickMenuItem(R.id.im_addfolder);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.value)).setText("Sport");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // Music, News and the new Sport.
        assertEquals(3, folders.getAdapter().getCount());

        // Opening News puts a parent row at position 0. Clicking it returns to the root, where
        // Sport is at position 2.
        folders.performItemClick(null, 1, 0);
        assertEquals("News", select.mToolbar.getSubtitle());
        assertEquals(select.getString(R.string.filebrowser_parent), folders.getAdapter().getItem(0));
        folders.performItemClick(null, 0, 0);
        folders.performItemClick(null, 2, 0);
        assertEquals("Sport", select.mToolbar.getSubtitle());
        // Confirming returns the id of the folder now open, which is checked against the id in
        // bookmark_folders.
        select.findViewById(R.id.button_action).performClick();
        Intent result = shadowOf(select).getResultIntent();
        long sport = Utils.GetSQLResultLong(db.database, "SELECT _id FROM bookmark_folders WHERE name='Sport'", -1);
        assertEquals(sport, result.getLongExtra("id_folder", -1));

        // Passing the result back to main stores that folder id on the channel's row.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals(sport, Utils.GetSQLResultLong(db.database, "SELECT id_bookmark_folder FROM playlist_items WHERE _id=" + discovery, -1));
    }

    FragmentBookmarks openBookmarks() {
        // The looper is idled so the fragment transaction commits. The layout then creates list
        // children for getChildAt.
        main.openMode(ActivityMain.MODE_BOOKMARKS, 0);
        ShadowLooper.idleMainLooper();
        layout(main);
        return (FragmentBookmarks) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Reads the private adapter and gives each item's mName in display order.
     */
    static List<String> names(FragmentBookmarks page) throws Exception {
        FragmentBookmarks.BookmarksAdapter adapter = field(page, "mBookmarkAdapter");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).mName);
        return names;
    }

    @Test
    public void bookmarksScreenFoldersGroupsSearchAndActions() throws Exception {
        FragmentBookmarks page = openBookmarks();
        ListView list = field(page, "mList");
        // Folders come first, then root bookmarks. The two bbc_one channels share one "BBC One"
        // group, while Euronews has an empty id and stands alone.
        assertEquals("[Music, News, BBC One, Euronews]", names(page).toString());

        // Position 2 opens the group; inside it, row 0 is the parent row.
        list.performItemClick(null, 2, 0);
        assertEquals("[[ ... ], BBC 1, BBC One HD]", names(page).toString());
        list.performItemClick(null, 2, 0);
        // The started intent carries the play intent in EXTRA_INTENT, and its data is the stream
        // URL.
        assertEquals("http://127.0.0.1/bbchd", ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        assertEquals("[[ ... ], CNN International]", names(page).toString());
        list.performItemClick(null, 0, 0);

        // The menu is rebuilt so the SearchView exists. The query filters bookmarks, but the
        // folders stay listed.
        main.invalidateOptionsMenu();
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.im_search).getActionView();
        search.setQuery("euro", false);
        assertEquals("[Music, News, Euronews]", names(page).toString());
        search.setQuery("", false);

        // The small grid has 4 columns and the big grid 2. List mode is restored because later
        // steps use list rows.
        shadowOf(main).clickMenuItem(R.id.im_modeview_gridsmall);
        layout(main);
        GridView grid = field(page, "mGrid");
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(4, grid.getNumColumns());
        shadowOf(main).clickMenuItem(R.id.im_modeview_gridbig);
        layout(main);
        assertEquals(2, grid.getNumColumns());
        shadowOf(main).clickMenuItem(R.id.im_modeview_list);
        layout(main);

        // The new folder Kids sorts ahead of Music.
        shadowOf(main).clickMenuItem(R.id.im_addfolder);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.value)).setText("Kids");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals("[Kids, Music, News, BBC One, Euronews]", names(page).toString());
        layout(main);

        // Row 0 is Kids. An empty name is refused with the empty_folder toast; the second rename
        // succeeds.
        clickPopup(list.getChildAt(0).findViewById(R.id.submenu), R.id.im_folder_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.value)).setText("");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals(main.getString(R.string.empty_folder), ShadowToast.getTextOfLatestToast());
        clickPopup(list.getChildAt(0).findViewById(R.id.submenu), R.id.im_folder_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.value)).setText("Cartoons");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals("[Cartoons, Music, News, BBC One, Euronews]", names(page).toString());
        layout(main);

        // Deleting Music sets MTV's folder to -1, which removes the bookmark instead of moving it
        // to the root.
        clickPopup(list.getChildAt(1).findViewById(R.id.submenu), R.id.im_folder_delete);
        assertEquals(-1, Utils.GetSQLResultLong(db.database, "SELECT id_bookmark_folder FROM playlist_items WHERE _id=" + mtv, 0));
        layout(main);
        // Row 3 is Euronews, so deleting it leaves three rows.
        clickPopup(list.getChildAt(3).findViewById(R.id.submenu), R.id.im_bookmark_delete);
        assertEquals("[Cartoons, News, BBC One]", names(page).toString());
        layout(main);
        // A third bbc_one channel, placed in News, shows what a group delete leaves alone.
        long bbcNews = db.InsertPlaylistItem(hd, "bbc_one", "BBC One News", "http://127.0.0.1/bbcnews", "", news, 0, 0, 0);
        // Deleting the root group removes it, but the channel in News keeps its folder.
        clickPopup(list.getChildAt(2).findViewById(R.id.submenu), R.id.im_group_delete);
        assertEquals("[Cartoons, News]", names(page).toString());
        assertEquals(news, Utils.GetSQLResultLong(db.database, "SELECT id_bookmark_folder FROM playlist_items WHERE _id=" + bbcNews, 0));
    }

    @Test
    public void exportAFolderAndAllBookmarks() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        FragmentBookmarks page = openBookmarks();
        ListView list = field(page, "mList");
        // Position 1 opens News, so the folder export covers only CNN.
        list.performItemClick(null, 1, 0);
        shadowOf(main).clickMenuItem(R.id.im_exportfolder);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("path", dir.getPath()));
        // The extensions checked below show that row 0 of the format dialog writes .m3u and row 1
        // writes .xspf.
        pickInLatestDialog(0);
        shadowOf(main).clickMenuItem(R.id.im_exportall);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("path", dir.getPath()));
        pickInLatestDialog(1);
        List<String> files = new ArrayList<>();
        for (File f : dir.listFiles()) files.add(f.getName());
        java.util.Collections.sort(files);
        String folder = null, all = null;
        for (String f : files) {
            if (f.endsWith(".m3u")) folder = new String(Files.readAllBytes(new File(dir, f).toPath()), "UTF-8");
            if (f.endsWith(".xspf")) all = new String(Files.readAllBytes(new File(dir, f).toPath()), "UTF-8");
        }
        assertTrue(files.toString(), folder != null && folder.contains("http://127.0.0.1/cnn") && !folder.contains("mtv"));
        assertTrue(files.toString(), all != null && all.contains("http://127.0.0.1/mtv") && all.contains("http://127.0.0.1/cnn"));
    }

    @Test
    public void historyNewestFirstPlaysOpensAndClears() throws Exception {
        // The 5 ms sleeps give the three plays distinct times, so the newest-first order is fixed.
        UtilsPlayer.PlayChannel(main, LazyIPTVConstants.SOURCE_PLAYLIST, cnn, -1);
        Thread.sleep(5);
        UtilsPlayer.PlayChannel(main, LazyIPTVConstants.SOURCE_PLAYLIST, mtv, -1);
        Thread.sleep(5);
        UtilsPlayer.PlayChannel(main, LazyIPTVConstants.SOURCE_PLAYLIST, bbcHd, -1);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.openMode(ActivityMain.MODE_HISTORY, 0);
        ShadowLooper.idleMainLooper();
        final FragmentHistory history = (FragmentHistory) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        final ListView list = field(history, "mList");
        // History loads in the background, so waitFor runs the main looper until all three rows
        // arrive.
        waitFor(() -> list.getAdapter().getCount() == 3);
        layout(main);
        assertEquals("BBC One HD", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("CNN", ((android.widget.TextView) list.getChildAt(2).findViewById(R.id.name)).getText().toString());

        list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
        assertEquals("http://127.0.0.1/cnn", ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        android.view.MenuItem searchItem = shadowOf(main).getOptionsMenu().findItem(R.id.im_search);
        // The search view is expanded before setQuery, and the filter waits for its background
        // result.
        searchItem.expandActionView();
        ShadowLooper.idleMainLooper();
        SearchView search = (SearchView) searchItem.getActionView();
        search.setQuery("mt", false);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("", false);
        waitFor(() -> list.getAdapter().getCount() == 3);
        layout(main);

        // Clearing one row deletes exactly one history row from the table.
        clickPopup(list.getChildAt(1).findViewById(R.id.submenu), R.id.im_clear);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, Utils.GetSQLResultInt(db.database, "SELECT count(*) FROM history", 0));
        search.setQuery("mt", false);
        waitFor(() -> list.getAdapter().getCount() == 1);
        layout(main);
        // Opening the playlist from the remaining match replaces the content frame with
        // FragmentPlaylist.
        clickPopup(list.getChildAt(0).findViewById(R.id.submenu), R.id.im_openplaylist);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPlaylist);

        main.openMode(ActivityMain.MODE_HISTORY, 0);
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.im_clear);
        // Clearing from the menu needs the confirming dialog's positive button before the table is
        // emptied.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, Utils.GetSQLResultInt(db.database, "SELECT count(*) FROM history", -1));
    }
}
