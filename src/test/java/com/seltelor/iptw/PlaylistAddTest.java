/*
 * Robolectric tests that create playlists through ActivityNewPlaylist for four kinds picked in
 * ActivityMain's new-playlist dialog: from a file, from a URL served by the test, from clipboard
 * text, and empty. newPlaylist opens that dialog and builds the activity it starts. save fills in
 * the form and returns the stored id, or 0 when the save is refused. channels renders the stored
 * items as text rows, so a whole import is compared as one string. The same M3U text arrives over
 * HTTP, inside gzip and zip files, and from the clipboard, and must give M3U_ROWS each time;
 * failing inputs must show a toast and store no playlist.
 */
package com.seltelor.iptw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PlaylistAddTest extends AppTest {

    /**
     * Three channels: the first two share group News and the second carries tvg-shift "+2"; the
     * third is a multicast udp address in its own group.
     */
    static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"News\" tvg-logo=\"http://127.0.0.1/logo?id=cnn\",CNN International\n"
            + "http://127.0.0.1/cnn\n"
            + "#EXTINF:-1 group-title=\"News\" tvg-shift=\"+2\",Euronews\n"
            + "http://127.0.0.1/euronews\n"
            + "#EXTINF:-1 group-title=\"Entertainment\",BBC One HD\n"
            + "udp://@239.0.0.1:1234\n";

    /**
     * Three XSPF tracks whose album serves as the group; only the middle track has an image.
     */
    static final String XSPF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><title>Radio</title><trackList>\n"
            + "<track><title>MTV</title><location>http://127.0.0.1/mtv</location><album>Music</album></track>\n"
            + "<track><title>Jazz FM</title><location>http://127.0.0.1/jazz</location><album>Music</album>"
            + "<image>http://127.0.0.1/jazz.png</image></track>\n"
            + "<track><title>Discovery</title><location>http://127.0.0.1/discovery</location><album>Science</album></track>\n"
            + "</trackList></playlist>\n";

    /**
     * main is the activity from the latest newPlaylist call and started is the intent it launched;
     * started is kept so the result can be delivered back to main.
     */
    ActivityMain main;
    Intent started;

    /** Picks the kind in ActivityMain.NewPlaylist and builds the activity it starts. */
    ActivityController<ActivityNewPlaylist> newPlaylist(int which) {
        // A fresh ActivityMain is started on every call, and the type extra is checked to be which
        // + 1, so index 0 gives type 1. The tests use 0 for a file, 1 for a URL, 2 for the
        // clipboard and 3 for an empty playlist.
        main = startMain();
        main.modeSwitcherListener.NewPlaylist(main);
        pickInLatestDialog(which);
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(which + 1, started.getIntExtra("type", 0));
        return Robolectric.buildActivity(ActivityNewPlaylist.class, started).setup();
    }

    /**
     * Fills in the name and the URL, presses save, and waits until the activity either finishes or
     * enables btnSave again. If the activity is still open, the save was refused and 0 is
     * returned; otherwise the result must be RESULT_OK, and its id extra is the new playlist's row
     * id.
     */
    long save(ActivityNewPlaylist activity, String name, String url) throws Exception {
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.url)).setText(url);
        activity.findViewById(R.id.save).performClick();
        waitFor(() -> activity.isFinishing() || activity.btnSave.isEnabled());
        if (!activity.isFinishing()) return 0;
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getLongExtra("id", 0);
    }

    /**
     * Renders every item of a playlist, ordered by _id, as lines of the form
     * name|group|icon|shift|base_id_channel|type_stream. The LEFT JOIN keeps items without a
     * group, and StringBuilder appends a null column as the text null.
     */
    static String channels(long playlist) {
        Cursor c = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery(
                "SELECT pi.name, g.name, pi.url_icon, pi.shift, pi.base_id_channel, pi.type_stream FROM playlist_items pi "
                        + "LEFT JOIN playlist_groups g ON g._id=pi.id_group WHERE pi.id_playlist=" + playlist + " ORDER BY pi._id", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            sb.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2)).append('|')
                    .append(c.getInt(3)).append('|').append(c.getString(4)).append('|').append(c.getInt(5)).append('\n');
        c.close();
        return sb.toString();
    }

    /**
     * Expected rows for M3U. The logo URL keeps its query and tvg-shift "+2" is stored as 2. Base
     * ids are lowercased with words joined by underscores and HD dropped, so BBC One HD becomes
     * bbc_one. Only the udp item has type_stream 1.
     */
    static final String M3U_ROWS = "CNN International|News|http://127.0.0.1/logo?id=cnn|0|cnn|0\n"
            + "Euronews|News||2|euronews|0\n"
            + "BBC One HD|Entertainment||0|bbc_one|1\n";

    @Test
    public void fromUrlSavesChannelsAndOpensThePlaylist() throws Exception {
        // serve publishes the bytes under the given path and returns the base URL that the path is
        // appended to for downloading.
        String base = serve("/list.m3u", M3U.getBytes("UTF-8"));
        ActivityNewPlaylist activity = newPlaylist(1).get();
        assertEquals("New playlist", activity.getSupportActionBar().getTitle());
        long id = save(activity, "My TV", base + "/list.m3u");
        assertEquals(M3U_ROWS, channels(id));

        // Delivering the activity's result back to main opens the new playlist in FragmentPlaylist
        // and adds a drawer entry titled My TV, whose info is the channel count 3.
        shadowOf(main).receiveResult(started,
                Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPlaylist);
        boolean inDrawer = false;
        for (int i = 0; i < main.mDrawerAdapter.getCount(); i++)
            inDrawer |= "My TV".equals(main.mDrawerAdapter.getItem(i).getTitle()) && "3".equals(main.mDrawerAdapter.getItem(i).getInfo());
        assertTrue(inDrawer);
    }

    File write(String name, byte[] data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    long fromFile(File file) throws Exception {
        ActivityController<ActivityNewPlaylist> controller = newPlaylist(0);
        // Choosing the file kind immediately launches ActivitySelectFile, filtered to
        // EXT_PLAYLIST; the chosen path comes back in the filename extra.
        Intent pick = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivitySelectFile.class.getName(), pick.getComponent().getClassName());
        assertEquals(LazyIPTVConstants.EXT_PLAYLIST, pick.getStringExtra("ext"));
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("filename", file.getPath()));
        // The name field is filled from the file name. Both sides are cut at the first dot, so
        // radio.xspf.gz compares as radio whether or not the field keeps an extension.
        assertEquals(file.getName().replaceFirst("\\..*", ""), ((EditText) controller.get().findViewById(R.id.name)).getText().toString().replaceFirst("\\..*", ""));
        // The name is then overwritten with From file, and the URL is left empty before saving.
        return save(controller.get(), "From file", "");
    }

    @Test
    public void formatsPlainGzipZipAndCharset() throws Exception {
        // Gzip-compressed XSPF. Per the expected rows, Jazz FM keeps its image but gets an empty
        // base id, while MTV and Discovery get mtv and discovery.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(XSPF.getBytes("UTF-8"));
        }
        assertEquals("MTV|Music||0|mtv|0\nJazz FM|Music|http://127.0.0.1/jazz.png|0||0\nDiscovery|Science||0|discovery|0\n",
                channels(fromFile(write("radio.xspf.gz", gz.toByteArray()))));

        // The zip holds a text file ahead of the playlist; the import must pass over it and read
        // the tv.m3u entry, giving the same rows as the plain M3U.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("not a playlist".getBytes());
            out.putNextEntry(new ZipEntry("tv.m3u"));
            out.write(M3U.getBytes("UTF-8"));
        }
        assertEquals(M3U_ROWS, channels(fromFile(write("tv.zip", zip.toByteArray()))));

        String russian = "#EXTM3U\n#EXTINF:-1 group-title=\"Новости и информационные каналы\",Первый канал\nhttp://127.0.0.1/1\n"
                + "#EXTINF:-1 group-title=\"Новости и информационные каналы\",Россия Культура\nhttp://127.0.0.1/2\n";
        // The M3U is written as windows-1251 bytes, and the expected first row shows that the
        // importer decodes them back to the original text.
        String rows = channels(fromFile(write("ru.m3u", russian.getBytes(Charset.forName("windows-1251")))));
        assertTrue(rows, rows.startsWith("Первый канал|Новости и информационные каналы|"));
    }

    @Test
    public void fromClipboardAndEmpty() throws Exception {
        // The clipboard kind reads the M3U from the clipboard, so saving with an empty URL still
        // yields M3U_ROWS.
        Utils.SetClipboardText(RuntimeEnvironment.getApplication(), "playlist", M3U);
        assertEquals(M3U_ROWS, channels(save(newPlaylist(2).get(), "Copied", "")));

        // The empty kind stores only the name and no items.
        long empty = save(newPlaylist(3).get(), "Empty", "");
        assertEquals("Empty", LazyIPTVApplication.getInstance().GetDBHelperData().GetPlaylistName(empty));
        assertEquals("", channels(empty));
    }

    @Test
    public void mistakesAreToldAndNothingIsSaved() throws Exception {
        String base = serve("/list.m3u", M3U.getBytes("UTF-8"));
        ActivityNewPlaylist activity = newPlaylist(1).get();
        // A blank name is refused with the nonanme_playlist toast and the activity stays open, so
        // the same activity is reused for the next attempts.
        assertEquals(0, save(activity, " ", base + "/list.m3u"));
        assertEquals(activity.getString(R.string.nonanme_playlist), ShadowToast.getTextOfLatestToast());

        // A path the test server does not serve, and the URL from stalled(), both end with the
        // reload error. The toast is reset between them so the second check cannot pass on the
        // first toast.
        assertEquals(0, save(activity, "Missing", base + "/missing.m3u"));
        assertEquals(activity.getString(R.string.error_loading_playlist_reload), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertEquals(0, save(activity, "Stalled", stalled()));
        assertEquals(activity.getString(R.string.error_loading_playlist_reload), ShadowToast.getTextOfLatestToast());

        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(M3U.getBytes("UTF-8"));
        }
        // Dropping the last 8 bytes removes the gzip trailer (CRC-32 and length), so the file is
        // cut short and save must return 0.
        assertEquals(0, fromFile(write("cut.m3u.gz", java.util.Arrays.copyOf(gz.toByteArray(), gz.size() - 8))));

        // Clipboard text containing no playlist gives utils_novalidplaylists and keeps the
        // activity open.
        Utils.SetClipboardText(RuntimeEnvironment.getApplication(), "text", "just some words");
        activity = newPlaylist(2).get();
        assertEquals(0, save(activity, "Words", ""));
        assertEquals(activity.getString(R.string.utils_novalidplaylists), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // None of the refused attempts may leave a playlist row; -1 would mean the count query
        // returned nothing.
        assertEquals("0", Utils.GetSQLResultString(LazyIPTVApplication.getInstance().GetDBHelperData().database,
                "SELECT count(*) FROM playlists", "-1"));
    }
}
