/*
 * Starts ActivityMain under Robolectric and checks the first screen. The content frame must hold a
 * FragmentStartpage whose adapter has eight entries, and the left drawer must list all eight
 * section names.
 */
package com.seltelor.iptw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ActivityMainTest extends AppTest {

    @Test
    public void startShowsStartPageAndDrawer() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(fragment instanceof FragmentStartpage);
        assertEquals(8, ((FragmentStartpage) fragment).mAdapter.getCount());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            titles.add(((DrawerItem) drawer.getAdapter().getItem(i)).getTitle());
        // containsAll allows extra or reordered drawer rows, and the titles found are given as the
        // failure message.
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Start page", "Playlists", "Bookmarks",
                "History", "Reminders", "TV sources", "Wizards", "Settings")));
    }
}
