/*
 * Robolectric tests of the start-page grid. Each test starts the main activity, takes the
 * start-page fragment from the content frame and gets the data database helper. It then drives the
 * options menu, item clicks and touch drags. It checks the adapter's tile types, the visibility of
 * the alert and drop area, and the tile order saved in the startpage table. types() reads the tile
 * types in display order, and storedTypes() reads the saved order back, so the two can be compared
 * after a save.
 */
package com.seltelor.iptw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

public class FragmentStartpageTest extends AppTest {

    ActivityMain activity;
    FragmentStartpage page;
    DBHelperData db;

    @Before
    public void start() {
        activity = startMain();
        page = (FragmentStartpage) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        db = LazyIPTVApplication.getInstance().GetDBHelperData();
    }

    /**
     * Builds a list of each adapter item's type in grid order; tests compare its toString() with
     * literal lists such as "[1, 2, 4, 3, 5, 8, 9, 10]".
     */
    List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (Object item : page.mAdapter.getItems())
            types.add(((FragmentStartpage.StartpageItem) item).type);
        return types;
    }

    @Test
    public void optionsMenuAddsEachFixedTileOnce() {
        // An empty startpage table rebuilt into an empty grid shows the alert message and leaves
        // every fixed tile free to be added from the menu.
        db.database.execSQL("DELETE FROM startpage");
        page.BuildContent();
        assertEquals(View.VISIBLE, page.mAlertMessage.getVisibility());
        int[] ids = {R.id.im_bookmarks, R.id.im_history, R.id.im_playlists, R.id.im_sourcetv, R.id.im_newplaylist,
                R.id.im_reminders, R.id.im_findchannel, R.id.im_findtvshow};
        for (int id : ids)
            assertTrue(shadowOf(activity).clickMenuItem(id));
        // Types follow the click order of ids, so bookmarks gives 1, history 2, playlists 4,
        // sourcetv 3, newplaylist 5, reminders 8, findchannel 9 and findtvshow 10.
        assertEquals("[1, 2, 4, 3, 5, 8, 9, 10]", types().toString());
        assertEquals(View.GONE, page.mAlertMessage.getVisibility());
        // After the menu is rebuilt, the history item is expected to be hidden because its tile is
        // on the page, while add-playlist stays visible.
        activity.invalidateOptionsMenu();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.im_history).isVisible());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.im_addplaylist).isVisible());
    }

    @Test
    public void playlistAndChannelTilesArePickedAndOpen() {
        // The new playlist and its one channel are expected to be entry 0 in each picker dialog
        // below.
        long playlist = db.InsertPlaylist("News", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, false, 0, 0);
        long channel = db.InsertPlaylistItem(playlist, "", "Euronews", "http://127.0.0.1/euronews", "", -1, 0, 0, 0);

        shadowOf(activity).clickMenuItem(R.id.im_addplaylist);
        pickInLatestDialog(0);
        shadowOf(activity).clickMenuItem(R.id.im_addchannel);
        // Adding a channel tile takes two dialogs in turn, and entry 0 is picked in each; the
        // asserts below show the result is the inserted channel.
        pickInLatestDialog(0);
        pickInLatestDialog(0);
        // New tiles are appended, with the playlist tile second to last and the channel tile last.
        int n = page.mAdapter.getCount();
        FragmentStartpage.StartpageItem playlistTile = (FragmentStartpage.StartpageItem) page.mAdapter.getItem(n - 2);
        FragmentStartpage.StartpageItem channelTile = (FragmentStartpage.StartpageItem) page.mAdapter.getItem(n - 1);
        assertEquals(FragmentStartpage.STARTPAGE_TYPEREC_SHOWPLAYLIST, playlistTile.type);
        assertEquals(playlist, (long) playlistTile.data);
        assertEquals(FragmentStartpage.STARTPAGE_TYPEREC_SHOWCHANNEL, channelTile.type);
        assertEquals(channel, (long) channelTile.data);

        page.mGrid.performItemClick(null, n - 1, 0);
        // The started intent wraps the play intent in EXTRA_INTENT, whose data is the channel's
        // stream URL.
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1/euronews", ((Intent) played.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        page.mGrid.performItemClick(null, n - 2, 0);
        // The fragment swap is only seen in the content frame after the main looper has run its
        // pending work.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPlaylist);
    }

    @Test
    public void tapOnFixedTilesOpensTheirScreens() {
        // Tiles are found by type rather than position, so this test does not depend on the
        // default order.
        page.mGrid.performItemClick(null, types().indexOf(FragmentStartpage.STARTPAGE_TYPEREC_FINDTVSHOW), 0);
        assertEquals(ActivityFindTVShow.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        page.mGrid.performItemClick(null, types().indexOf(FragmentStartpage.STARTPAGE_TYPEREC_BOOKMARK), 0);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentBookmarks);
    }

    MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both now, and the meta state is 0; x and y are
        // grid-relative coordinates.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    void drag(int from, float toX, float toY) {
        // Layout is needed first so that getChildAt returns laid-out cells with real bounds.
        layout(activity);
        DynamicGridView grid = page.mGrid;
        View cell = grid.getChildAt(from);
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cell.getLeft() + 5, cell.getTop() + 5));
        // The grid's long-click listener is called directly to enter drag mode before the move and
        // release arrive.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, from, 0);
        layout(activity);
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, toX, toY));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toX, toY));
    }

    List<Integer> storedTypes() throws InterruptedException {
        Thread.sleep(300); // SaveOrder writes on its own thread
        List<Integer> stored = new ArrayList<>();
        // order_rec sets the order, so the list matches what types() returns when the save matches
        // the screen.
        android.database.Cursor c = db.database.rawQuery("SELECT type_rec FROM startpage ORDER BY order_rec", null);
        while (c.moveToNext()) stored.add(c.getInt(0));
        c.close();
        return stored;
    }

    @Test
    public void dragReordersAndSaves() throws InterruptedException {
        layout(activity);
        View third = page.mGrid.getChildAt(2);
        // Tile 0 (type 1) is dropped near the bottom of the third cell and lands at index 2, with
        // types 2 and 3 shifting left: [1, 2, 3, …] becomes [2, 3, 1, …].
        drag(0, third.getLeft() + 5, third.getBottom() - 5);
        assertEquals("[2, 3, 1, 4, 5, 8, 9, 10]", types().toString());
        // Once the drag ends, the drop area is hidden again.
        assertEquals(View.GONE, page.mDropArea.getVisibility());
        assertEquals(types(), storedTypes());
    }

    @Test
    public void dropOnDeleteAreaDeletesTheTile() throws InterruptedException {
        layout(activity);
        View fifth = page.mGrid.getChildAt(4);
        // Index 4 holds the add-playlist tile in this order; releasing it at y = 5, at the top of
        // the grid, is expected to hit the delete area, leaving 7 of 8 tiles.
        drag(4, fifth.getLeft() + 5, 5);
        assertFalse(types().contains(FragmentStartpage.STARTPAGE_TYPEREC_ADDPLAYLIST));
        assertEquals(7, page.mAdapter.getCount());
        assertEquals(types(), storedTypes());
    }
}
