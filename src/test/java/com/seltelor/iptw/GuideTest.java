/*
 * Robolectric tests of the TV guide. A generated XMLTV document is gzipped and passed to serve(),
 * or zipped into the cache directory, and loaded through EPGServiceDownload. The tests then check
 * the source, channel and programme tables and drive the screens built on them: the source list
 * and its popup menu, the guide and per-channel day tabs, playlist rows linked to guide channels,
 * show search and channel search. start() fixes now, today's midnight and two show times relative
 * to now, and xmltv() uses them so that one show is on air and others sit at day edges. download()
 * runs the service handler and waits for the source's lastupdate to leave -1, so the tests that
 * read results call it first.
 */
package com.seltelor.iptw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

public class GuideTest extends AppTest {

    ActivityMain main;
    DBHelperEPG epg;
    /**
     * onAir is ten minutes ago, so a show from onAir to now + 10 minutes is half over. lastMinute
     * is 30 s before the boundary that UtilsTime.getStartOfDayInc(now, 2) returns, so a one-hour
     * show starting then crosses into the next day.
     */
    long now, midnight, onAir, lastMinute;

    @Before
    public void start() {
        main = startMain();
        epg = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
        now = System.currentTimeMillis();
        midnight = UtilsTime.getStartOfDay(now);
        onAir = now - 10 * 60000L;
        lastMinute = UtilsTime.getStartOfDayInc(now, 2) - 30000L;
    }

    static String at(long time) {
        // Gives XMLTV-style times: fourteen digits down to the second, a space and a numeric zone
        // offset, in the default time zone; milliseconds are dropped.
        return new SimpleDateFormat("yyyyMMddHHmmss Z").format(time);
    }

    /** Two channels; programmes over today and tomorrow, one from 00:00 and one on air now. */
    String xmltv() {
        // Each row holds channel id, start, stop, title and category, and each becomes a programme
        // with desc "About <title>". Night News runs one minute from midnight; Evening Film 2 runs
        // from 20:00 to 21:00 on the day after today.
        long day = 24 * 3600000L, hour = 3600000L;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv generator-info-name=\"test\">\n"
                + "<channel id=\"c1\"><display-name lang=\"en\">CNN International</display-name><icon src=\"http://127.0.0.1/cnn_48.png\"/></channel>\n"
                + "<channel id=\"c2\"><display-name>BBC One</display-name></channel>\n");
        String[][] shows = {
                {"c1", at(midnight), at(midnight + 60000L), "Night News", "News"},
                {"c1", at(onAir), at(now + 10 * 60000L), "World Report", "News"},
                {"c1", at(lastMinute), at(lastMinute + hour), "Late Night Show", "Talk"},
                {"c2", at(now), at(now + hour), "Doctor Who", "Drama"},
                {"c2", at(midnight + day + 20 * hour), at(midnight + day + 21 * hour), "Evening Film 2", "Film"}};
        for (String[] s : shows)
            sb.append("<programme start=\"").append(s[1]).append("\" stop=\"").append(s[2]).append("\" channel=\"").append(s[0])
                    .append("\"><title lang=\"en\">").append(s[3]).append("</title><category>").append(s[4])
                    .append("</category><desc>About ").append(s[3]).append("</desc></programme>\n");
        return sb.append("</tv>\n").toString();
    }

    long addSource(String url) {
        // The new source's id is read back as the largest _id in tvprogram_source.
        EPGHelper.InsertEPGSource(epg.database, "Guide", url, "test guide", 1, 1, 0);
        return Utils.GetSQLResultLong(epg.database, "SELECT max(_id) FROM tvprogram_source", 0);
    }

    void download(long source, String file) throws Exception {
        // An empty file extra makes the service fetch the source URL; the tests pass a local
        // archive path to load from that file instead.
        Intent intent = new Intent(main, EPGServiceDownload.class).putExtra("id_source", source).putExtra("file", file);
        Robolectric.buildIntentService(EPGServiceDownload.class, intent).handleIntent();
        // Polls until lastupdate differs from -1; the tests then expect either a time greater than
        // 0 or TVPROGRAM_STATUS_ERROR.
        waitFor(() -> Utils.GetSQLResultLong(epg.database, "SELECT lastupdate FROM tvprogram_source WHERE _id=" + source, 0) != -1);
    }

    long loaded() throws Exception {
        // Gzips the document, passes it to serve() under /guide.xml.gz, registers that URL as a
        // new source, loads it and returns the source id.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(xmltv().getBytes("UTF-8"));
        }
        long source = addSource(serve("/guide.xml.gz", gz.toByteArray()) + "/guide.xml.gz");
        download(source, "");
        return source;
    }

    @Test
    public void downloadAndParseXmltv() throws Exception {
        long source = loaded();
        assertTrue(Utils.GetSQLResultLong(epg.database, "SELECT lastupdate FROM tvprogram_source WHERE _id=" + source, 0) > 0);
        // The start is the earliest programme start with milliseconds cut off, since XMLTV times
        // stop at seconds. Midnight is exact, while onAir is rounded down; min covers a run within
        // ten minutes after midnight, where onAir comes first.
        assertEquals(Math.min(midnight, onAir) / 1000 * 1000, Utils.GetSQLResultLong(epg.database, "SELECT time_start FROM tvprogram_source WHERE _id=" + source, 0));
        // The expected end is lastMinute, the Late Night Show's start, not its stop time an hour
        // later.
        assertEquals(lastMinute, Utils.GetSQLResultLong(epg.database, "SELECT time_end FROM tvprogram_source WHERE _id=" + source, 0));
        // c1 is expected with base id cnn from "CNN International" and its _48 icon rewritten to
        // _96. c2 is expected with base id bbc_one and an empty icon.
        assertEquals("c1|CNN International|cnn|http://127.0.0.1/cnn_96.png,c2|BBC One|bbc_one|", Utils.GetSQLResultString(epg.database,
                "SELECT group_concat(id_channel||'|'||name||'|'||base_id_channel||'|'||icon) FROM (SELECT * FROM tvprogram_channels ORDER BY id_channel)", ""));
        assertEquals(5, Utils.GetSQLResultInt(epg.database, "SELECT count(*) FROM tvprogram_program WHERE id_source=" + source, 0));
        // At now, the cnn channel's current show is World Report, which runs from onAir to now +
        // 10 minutes.
        assertEquals("World Report", epg.GetProgramItemByBase(now, source, "cnn", 0).title);
        boolean refreshed = false;
        // The import is expected to send BROADCAST_TVPROGRAM_REFRESH at least once; the loop ORs
        // over every recorded broadcast.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            refreshed |= LazyIPTVConstants.BROADCAST_TVPROGRAM_REFRESH.equals(i.getAction());
        assertTrue(refreshed);

        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "guide.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("guide.xml"));
            // Reloading from a zip with one title changed keeps the count at 5, so the new import
            // replaces the source's programmes instead of adding to them.
            out.write(xmltv().replace("Doctor Who", "Doctor Who Special").getBytes("UTF-8"));
        }
        download(source, zip.getPath());
        assertEquals("Doctor Who Special", epg.GetProgramItemByBase(now, source, "bbc_one", 0).title);
        assertEquals(5, Utils.GetSQLResultInt(epg.database, "SELECT count(*) FROM tvprogram_program WHERE id_source=" + source, 0));
    }

    @Test
    public void aSourceThatFailsToDownloadIsMarkedFailed() throws Exception {
        // Only /guide.xml is served but the source points at /missing.xml, so the fetch fails and
        // lastupdate takes the error status.
        long source = addSource(serve("/guide.xml", new byte[0]) + "/missing.xml");
        download(source, "");
        assertEquals(LazyIPTVConstants.TVPROGRAM_STATUS_ERROR, Utils.GetSQLResultLong(epg.database, "SELECT lastupdate FROM tvprogram_source WHERE _id=" + source, 0));
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "guide.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            // A zip whose only entry is readme.txt, with no guide XML, also ends in the error
            // status.
            out.putNextEntry(new java.util.zip.ZipEntry("readme.txt"));
        }
        download(source, zip.getPath());
        assertEquals(LazyIPTVConstants.TVPROGRAM_STATUS_ERROR, Utils.GetSQLResultLong(epg.database, "SELECT lastupdate FROM tvprogram_source WHERE _id=" + source, 0));
        // A URL from stalled() and a bare "guide.xml" with no scheme are each expected to fail as
        // well.
        for (String url : new String[]{stalled(), "guide.xml"}) {
            source = addSource(url);
            download(source, "");
            assertEquals(LazyIPTVConstants.TVPROGRAM_STATUS_ERROR, Utils.GetSQLResultLong(epg.database, "SELECT lastupdate FROM tvprogram_source WHERE _id=" + source, 0));
        }
        main.openMode(ActivityMain.MODE_TVSOURCES, 0);
        ShadowLooper.idleMainLooper();
        FragmentEPG sources = (FragmentEPG) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The list is filled in the background, so the test waits for the three sources before
        // reading the first row's error text.
        waitFor(() -> sources.list.getAdapter().getCount() == 3);
        View row = sources.list.getAdapter().getView(0, null, sources.list);
        assertEquals(main.getString(R.string.tvcursoradapter_errorupdate), ((TextView) row.findViewById(R.id.lastupdate)).getText().toString());
    }

    @Test
    public void tvSourcesListAddPresetAndPopup() throws Exception {
        long loaded = loaded();
        main.openMode(ActivityMain.MODE_TVSOURCES, 0);
        ShadowLooper.idleMainLooper();
        FragmentEPG sources = (FragmentEPG) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> sources.list.getAdapter().getCount() == 1);
        View row = sources.list.getAdapter().getView(0, null, sources.list);
        assertEquals("Guide (2)", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.period)).getText().length() > 0);

        shadowOf(main).clickMenuItem(R.id.im_add);
        Intent add = shadowOf(main).getNextStartedActivity();
        // The edit screen is built from the started intent, and its RESULT_OK is handed to main by
        // hand, because Robolectric does not pass results between activities built separately.
        ActivityEditTVProgramSource edit = Robolectric.buildActivity(ActivityEditTVProgramSource.class, add).setup().get();
        ((EditText) edit.findViewById(R.id.name)).setText("Local");
        ((EditText) edit.findViewById(R.id.url)).setText("http://127.0.0.1/local.xml");
        edit.findViewById(R.id.save).performClick();
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, new Intent());
        shadowOf(main).clickMenuItem(R.id.im_add_preset);
        // Picking preset 0 adds a third source next to the loaded one and Local.
        pickInLatestDialog(0);
        waitFor(() -> sources.list.getAdapter().getCount() == 3);
        assertEquals(3, sources.list.getAdapter().getCount());
        // Layout creates the row views that row() searches.
        layout(main);

        long local = Utils.GetSQLResultLong(epg.database, "SELECT _id FROM tvprogram_source WHERE name='Local'", 0);
        assertTrue(epg.isActiveTVProgramSource(local));
        // Each popup action that changes a source is given a freshly found row, because the list
        // reloads after the change.
        clickPopup(row(sources, local).findViewById(R.id.submenu), R.id.im_setdefault);
        assertEquals(local, epg.GetDefaultIDTVProgramSource());
        clickPopup(row(sources, local).findViewById(R.id.submenu), R.id.im_setnoactitve);
        assertTrue(!epg.isActiveTVProgramSource(local));
        clickPopup(row(sources, local).findViewById(R.id.submenu), R.id.im_setactitve);
        assertTrue(epg.isActiveTVProgramSource(local));
        // Edit, update and update-from-file change no source data, so one row view is reused for
        // all three.
        View localView = row(sources, local);
        clickPopup(localView.findViewById(R.id.submenu), R.id.im_edit);
        assertEquals(local, shadowOf(main).getNextStartedActivity().getLongExtra("id", 0));
        clickPopup(localView.findViewById(R.id.submenu), R.id.im_update);
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Updating starts the download service with the source id and no file.
        assertEquals(local, update.getLongExtra("id_source", 0));
        clickPopup(localView.findViewById(R.id.submenu), R.id.im_update_from_file);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySelectFile.class.getName(), pick.getComponent().getClassName());
        // The picker's result carries the file name and the source id; the service is then started
        // with that file.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("filename", "/guide.xml").putExtra("id", local));
        assertEquals("/guide.xml", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("file"));

        // Cleaning this source should empty tvprogram_program entirely, as no other source holds
        // programmes.
        clickPopup(row(sources, loaded).findViewById(R.id.submenu), R.id.im_clean);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Utils.GetSQLResultInt(epg.database, "SELECT count(*) FROM tvprogram_program", -1) == 0);
        assertEquals(0, Utils.GetSQLResultInt(epg.database, "SELECT count(*) FROM tvprogram_program", -1));
        clickPopup(row(sources, loaded).findViewById(R.id.submenu), R.id.im_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Utils.GetSQLResultInt(epg.database, "SELECT count(*) FROM tvprogram_source WHERE _id=" + loaded, -1) == 0);
        // After the loaded source is deleted, Local and the preset remain.
        assertEquals(2, Utils.GetSQLResultInt(epg.database, "SELECT count(*) FROM tvprogram_source", -1));
    }

    /** The row of a source, as the list shows it once its reload has finished. */
    View row(FragmentEPG sources, long id) throws Exception {
        // Runs the main looper 25 times with 20 ms pauses, about half a second, so the list's
        // reload can finish. It then lays out and returns the visible child whose item id matches,
        // or null if none matches.
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        layout(main);
        for (int i = 0; i < sources.list.getChildCount(); i++)
            if (sources.list.getItemIdAtPosition(i) == id) return sources.list.getChildAt(i);
        return null;
    }

    @Test
    public void guideChannelsDaysAndShift() throws Exception {
        long source = loaded();
        ActivityEPG guide = Robolectric.buildActivity(ActivityEPG.class, new Intent().putExtra("id_source", source)).setup().get();
        ListView channels = (ListView) guide.findViewById(R.id.list);
        waitFor(() -> channels.getAdapter().getCount() == 2);
        layout(guide);
        // BBC One is expected as the first row, with Doctor Who as its current show.
        View bbc = channels.getChildAt(0);
        assertEquals("BBC One", ((TextView) bbc.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) bbc.findViewById(R.id.tvprogram)).getText().toString().contains("Doctor Who"));
        assertEquals(View.VISIBLE, bbc.findViewById(R.id.multiprogress).getVisibility());
        // World Report has run 10 of its 20 minutes, so CNN's progress bar is expected to draw its
        // left and right top pixels in different colours.
        View bar = channels.getChildAt(1).findViewById(R.id.multiprogress);
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        bar.draw(new android.graphics.Canvas(drawn));
        assertNotEquals(drawn.getPixel(0, 0), drawn.getPixel(bar.getWidth() - 1, 0));
        ((SearchView) menu(guide).findItem(R.id.im_search).getActionView()).setQuery("cnn", false);
        waitFor(() -> channels.getAdapter().getCount() == 1);
        channels.performItemClick(null, 0, channels.getAdapter().getItemId(0));
        Intent open = shadowOf(guide).getNextStartedActivity();

        ActivityEPGChannel days = Robolectric.buildActivity(ActivityEPGChannel.class, open).setup().get();
        TabLayout tabs = (TabLayout) days.findViewById(R.id.tabs);
        java.util.Set<String> dates = new java.util.HashSet<>();
        // One tab is expected for each distinct date among midnight, onAir and lastMinute.
        // Computing the count covers runs where onAir falls on the previous day.
        for (long start : new long[]{midnight, onAir, lastMinute})
            dates.add(new SimpleDateFormat("dd.MM.yyyy").format(start));
        assertEquals(dates.size(), tabs.getTabCount());
        ShadowLooper.idleMainLooper();
        FragmentEPGPage today = today(days);
        // Today's first entry is Night News, the 00:00 show.
        Cursor shows = (Cursor) today.list.getAdapter().getItem(0);
        assertEquals("Night News", shows.getString(shows.getColumnIndex("title")));
        View onAir = null, late = null;
        // Scans every day page for World Report's row view and for the list that holds the Late
        // Night Show.
        for (android.support.v4.app.Fragment page : days.getSupportFragmentManager().getFragments())
            for (int i = 0; i < ((FragmentEPGPage) page).list.getAdapter().getCount(); i++) {
                ListView list = ((FragmentEPGPage) page).list;
                Cursor c = (Cursor) list.getAdapter().getItem(i);
                if ("World Report".equals(c.getString(c.getColumnIndex("title")))) onAir = list.getAdapter().getView(i, null, list);
                if ("Late Night Show".equals(c.getString(c.getColumnIndex("title")))) late = list;
            }
        assertTrue(late != null);
        // The on-air row's background is the selector colour for the current theme.
        assertEquals(LazyIPTVConstants.color_selector[LazyIPTVApplication.getInstance().GetSettings().Theme],
                ((android.graphics.drawable.ColorDrawable) onAir.getBackground()).getColor());

        shadowOf(days).clickMenuItem(R.id.im_findshow);
        assertEquals(ActivityFindTVShow.class.getName(), shadowOf(days).getNextStartedActivity().getComponent().getClassName());

        // With shift 1, Night News is expected to show a start one hour later, at midnight +
        // 3600000 ms.
        Intent shifted = new Intent().putExtra("id_source", source).putExtra("id_channel", "c1").putExtra("shift", 1);
        days = Robolectric.buildActivity(ActivityEPGChannel.class, shifted).setup().get();
        ShadowLooper.idleMainLooper();
        today = today(days);
        for (int i = 0; i < today.list.getAdapter().getCount(); i++) {
            shows = (Cursor) today.list.getAdapter().getItem(i);
            if ("Night News".equals(shows.getString(shows.getColumnIndex("title"))))
                assertEquals(midnight + 3600000L, shows.getLong(shows.getColumnIndex("time_start")));
        }
    }

    /**
     * Returns the day page whose curDate matches today's dd.MM.yyyy, or null. Every fragment in
     * that manager is cast to FragmentEPGPage.
     */
    static FragmentEPGPage today(ActivityEPGChannel days) {
        String date = new SimpleDateFormat("dd.MM.yyyy").format(System.currentTimeMillis());
        for (android.support.v4.app.Fragment page : days.getSupportFragmentManager().getFragments())
            if (date.equals(((FragmentEPGPage) page).curDate)) return (FragmentEPGPage) page;
        return null;
    }

    @Test
    public void guideFromPlaylistRowsAndLinkToAChannel() throws Exception {
        long source = loaded();
        DBHelperData db = LazyIPTVApplication.getInstance().GetDBHelperData();
        // The CNN item carries base id cnn and so matches guide channel c1; My channel has no base
        // id.
        long tv = db.InsertPlaylist("TV", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, false, 1000, 0);
        db.InsertPlaylistItem(tv, "cnn", "CNN", "http://127.0.0.1/cnn", "", -1, 0, 0, 0);
        long other = db.InsertPlaylistItem(tv, "", "My channel", "http://127.0.0.1/my", "", -1, 0, 0, 0);
        ListView rows = openPlaylist(main, tv);
        View cnnRow = rows.getChildAt(0);
        assertTrue(((TextView) cnnRow.findViewById(R.id.tvprogram)).getText().toString().contains("World Report"));

        // The row popup opens the guide for c1; tapping the logo opens ActivityEPGChannel for the
        // loaded source.
        clickPopup(cnnRow.findViewById(R.id.submenu), R.id.im_tvprogram);
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals("c1", guide.getStringExtra("id_channel"));
        cnnRow.findViewById(R.id.logo).performClick();
        guide = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityEPGChannel.class.getName(), guide.getComponent().getClassName());
        assertEquals(source, guide.getLongExtra("id_source", 0));

        // Linking My channel goes through ActivitySelectChannel; its result is handed back to
        // main, which stores the chosen base id.
        clickPopup(rows.getChildAt(1).findViewById(R.id.submenu), R.id.im_changechannel);
        Intent link = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(ActivitySelectChannel.class).setup();
        ActivitySelectChannel select = Robolectric.buildActivity(ActivitySelectChannel.class, link).setup().get();
        ListView channels = (ListView) select.findViewById(R.id.list);
        waitFor(() -> channels.getAdapter().getCount() == 6);
        ((SearchView) menu(select).findItem(R.id.im_search).getActionView()).setQuery("disc", false);
        // The filter "disc" is expected to leave a single channel, whose base id discovery ends up
        // on the item.
        waitFor(() -> channels.getAdapter().getCount() == 1);
        channels.performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(link, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("discovery", Utils.GetSQLResultString(db.database, "SELECT base_id_channel FROM playlist_items WHERE _id=" + other, ""));
    }

    @Test
    public void findATvShowAndActOnIt() throws Exception {
        loaded();
        main.modeSwitcherListener.FindTVShow();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityFindTVShow find = Robolectric.buildActivity(ActivityFindTVShow.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Search counts depend on the time spinner: with index 2, "film 2" finds tomorrow's
        // Evening Film 2, and with index 1 only Doctor Who matches "doctor".
        find.setFilterStr("doctor");
        ListView shows = (ListView) find.findViewById(R.id.list);
        waitFor(() -> shows.getAdapter().getCount() == 1);
        assertEquals(1, shows.getAdapter().getCount());
        find.mSpinnerTime.setSelection(2);
        ShadowLooper.idleMainLooper();
        find.setFilterStr("n");
        waitFor(() -> shows.getAdapter().getCount() == 2);
        assertEquals(2, shows.getAdapter().getCount());
        find.setFilterStr("film 2");
        waitFor(() -> shows.getAdapter().getCount() == 1);
        assertEquals(1, shows.getAdapter().getCount());
        find.mSpinnerTime.setSelection(1);
        ShadowLooper.idleMainLooper();
        find.setFilterStr("doctor");
        waitFor(() -> shows.getAdapter().getCount() == 1);
        layout(find);

        // Tapping a result opens a dialog. Entry 1 opens channel search with the show's channel
        // name and base id; entry 2 opens that channel's guide.
        shows.performItemClick(shows.getChildAt(0), 0, 0);
        pickInLatestDialog(1);
        Intent channel = shadowOf(find).getNextStartedActivity();
        assertEquals(ActivityFindChannel.class.getName(), channel.getComponent().getClassName());
        assertEquals("BBC One", channel.getStringExtra("channel"));
        assertEquals("bbc_one", channel.getStringExtra("baseidchannel"));
        shows.performItemClick(shows.getChildAt(0), 0, 0);
        pickInLatestDialog(2);
        assertEquals(ActivityEPGChannel.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void findAChannelInAllPlaylists() throws Exception {
        DBHelperData db = LazyIPTVApplication.getInstance().GetDBHelperData();
        long tv = db.InsertPlaylist("TV", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, false, 1000, 0);
        long hd = db.InsertPlaylist("HD", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, false, 1000, 0);
        db.InsertPlaylistItem(tv, "bbc_one", "BBC 1", "http://127.0.0.1/bbc", "", -1, 0, 0, 0);
        long bbcHd = db.InsertPlaylistItem(hd, "bbc_one", "BBC One HD", "http://127.0.0.1/bbchd", "", -1, 0, 0, 0);
        db.InsertPlaylistItem(hd, "cnn", "CNN", "http://127.0.0.1/cnn", "", -1, 0, 0, 0);

        main.modeSwitcherListener.FindChannels();
        Intent all = shadowOf(main).getNextStartedActivity();
        ActivityFindChannel find = Robolectric.buildActivity(ActivityFindChannel.class, all).setup().get();
        ListView list = (ListView) find.findViewById(R.id.list);
        // With no query, channel search lists all three playlist items.
        assertEquals(3, list.getAdapter().getCount());

        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), ActivityFindChannel.class)
                .putExtra("channel", "bbcone").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        find = Robolectric.buildActivity(ActivityFindChannel.class, fromNotification).setup().get();
        list = (ListView) find.findViewById(R.id.list);
        // Started with the channel extra "bbcone", the search shows that text in its query and
        // lists the two items with base id bbc_one.
        assertEquals(2, list.getAdapter().getCount());
        SearchView search = (SearchView) menu(find).findItem(R.id.im_search).getActionView();
        assertEquals("bbcone", search.getQuery().toString());
        search.setQuery("cn", false);
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("hd", false);
        // With query "hd", the first row is BBC One HD. Clicking it plays that item's URL and adds
        // one history row for it.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertEquals("http://127.0.0.1/bbchd", ((Intent) shadowOf(find).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertEquals(1, Utils.GetSQLResultInt(db.database, "SELECT count(*) FROM history WHERE id_playlist_item=" + bbcHd, 0));
    }
}
