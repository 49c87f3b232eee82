/*
 * Drives the wizard feature end to end under Robolectric: each test loads a wizard document built
 * by wizard, either over HTTP, from a picked or opened file, or from a path, and then checks the
 * rows written to the wizard, playlist and guide databases and what the screens show. Robolectric
 * only records started services, so each test takes the started intent and runs the IntentService
 * on the test thread with runStartedService, then polls the download broadcasts through state.
 * Broadcasts pile up for the whole test, so checks either read the last one or count them, and the
 * failure test clears them for each URL.
 */
package com.seltelor.iptw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WizardsTest extends AppTest {

    /**
     * A one-entry M3U that wizard embeds Base64-encoded; the detail test expects these exact bytes
     * on the clipboard and the entry name Jazz FM in the saved playlist.
     */
    static final String RADIO = "#EXTM3U\n#EXTINF:-1,Jazz FM\nhttp://127.0.0.1/jazz\n";

    ActivityMain main;
    Application app;
    DBHelperWizard wizards;

    /**
     * Runs before each test, so each test gets a freshly started main activity and fresh handles
     * to the application and wizard database.
     */
    @Before
    public void start() {
        main = startMain();
        app = RuntimeEnvironment.getApplication();
        wizards = LazyIPTVApplication.getInstance().GetDBHelperWizard();
    }

    /**
     * Builds a version 2 wizard with two playlists, one by URL with a 6-hour update and one
     * embedded, and two guide sources with shifts 1 and -2; the test assertions depend on these
     * values. name is pasted into the XML unescaped, so it must not contain markup characters.
     */
    static String wizard(String name) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wizard><info><version>2</version><name>" + name + "</name>"
                + "<comment>Channels for tests</comment></info>\n"
                + "<playlist><name>Online TV</name><url>http://127.0.0.1/tv.m3u</url><date>2026-12-01</date><comment>News</comment>"
                + "<update_hours>6</update_hours><group>TV</group><radio>false</radio></playlist>\n"
                + "<playlist><name>Embedded radio</name><url>embedded</url><source>"
                + Base64.encodeToString(RADIO.getBytes(), Base64.NO_WRAP) + "</source><group>Radio</group><radio>true</radio></playlist>\n"
                + "<epg><name>Guide A</name><url>http://127.0.0.1/a.xml</url><group>Europe</group><shift>1</shift><comment>A</comment></epg>\n"
                + "<epg><name>Guide B</name><url>http://127.0.0.1/b.xml</url><group>America</group><shift>-2</shift></epg>\n</wizard>\n";
    }

    /** Runs the service that the app started last. */
    void runStartedService(Class<? extends android.app.IntentService> service) throws Exception {
        // getNextStartedService removes the intent from the shadow's queue, so each call checks
        // the next service the app started, and a start left unconsumed is what the following call
        // sees.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // The service runs only here, synchronously; Robolectric does not run a started service by
        // itself.
        Robolectric.buildIntentService(service, started).handleIntent();
    }

    /**
     * Returns the state extra of the last wizard download broadcast since the test began or since
     * clearBroadcastIntents, or 0 if there is none; other actions are skipped. For states 1 then
     * -1 it returns -1.
     */
    int state() {
        int state = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (LazyIPTVConstants.BROADCAST_WIZARD_DOWNLOAD.equals(i.getAction())) state = i.getIntExtra("state", 0);
        return state;
    }

    FragmentWizards openWizards() {
        main.openMode(ActivityMain.MODE_WIZARDS, 0);
        // Runs the pending fragment transaction so that findFragmentById finds the wizards
        // fragment.
        ShadowLooper.idleMainLooper();
        return (FragmentWizards) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void addByUrlListUpdateAndDelete() throws Exception {
        // The wizard is served gzip-compressed, so the download must accept a gzipped body.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(wizard("Test Wizard").getBytes("UTF-8"));
        }
        String url = serve("/Channels.liwizard", gz.toByteArray()) + "/Channels.liwizard";
        FragmentWizards page = openWizards();
        shadowOf(main).clickMenuItem(R.id.im_wizard_url);
        EditText value = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.value);
        value.setText(url);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        runStartedService(WizardDownloadService.class);
        waitFor(() -> state() == 1);
        // The source row keeps the wizard's name and version and the URL it was fetched from.
        assertEquals("Test Wizard|2|" + url, Utils.GetSQLResultString(wizards.database, "SELECT name||'|'||version||'|'||url FROM wizard_source", ""));
        assertEquals(2, Utils.GetSQLResultInt(wizards.database, "SELECT count(*) FROM wizard_playlists", 0));
        assertEquals("Guide A|1|Europe,Guide B|-2|America", Utils.GetSQLResultString(wizards.database,
                "SELECT group_concat(name||'|'||shift||'|'||epg_group) FROM wizard_epg", ""));

        ListView list = page.mList;
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Lays the list out so that getChildAt(0) returns a row view.
        layout(main);
        clickPopup(list.getChildAt(0).findViewById(R.id.submenu), R.id.im_update);
        runStartedService(WizardDownloadService.class);
        // The broadcast list is never cleared here, so the first add already gave one state-1
        // broadcast; a count of 2 means the update finished.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getIntExtra("state", 0) == 1).count() == 2);
        // Updating the same source replaces its rows: still one source and two playlists, not two
        // and four.
        assertEquals(1, Utils.GetSQLResultInt(wizards.database, "SELECT count(*) FROM wizard_source", 0));
        assertEquals(2, Utils.GetSQLResultInt(wizards.database, "SELECT count(*) FROM wizard_playlists", 0));

        clickPopup(list.getChildAt(0).findViewById(R.id.submenu), R.id.im_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The -1 default keeps a failed query from passing as a count of 0; deleting the source
        // also removes its playlists.
        assertEquals(0, Utils.GetSQLResultInt(wizards.database, "SELECT count(*) FROM wizard_source", -1));
        assertEquals(0, Utils.GetSQLResultInt(wizards.database, "SELECT count(*) FROM wizard_playlists", -1));
    }

    File write(String name, String content, boolean zip) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (zip) {
                // A zip with a single wizard.liwizard entry; finish writes the end of the archive
                // without closing out, which the try block closes.
                ZipOutputStream z = new ZipOutputStream(out);
                z.putNextEntry(new ZipEntry("wizard.liwizard"));
                z.write(content.getBytes("UTF-8"));
                z.finish();
            } else out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void addFromAFilePickedOrOpened() throws Exception {
        File file = write("My Wizard.liwizard", wizard("From File"), false);
        openWizards();
        shadowOf(main).clickMenuItem(R.id.im_wizard_file);
        Intent pick = shadowOf(main).getNextStartedActivity();
        // The picker is asked for liwizard files, and its result hands back the chosen path in the
        // filename extra.
        assertEquals("liwizard", pick.getStringExtra("ext"));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("filename", file.getPath()));
        runStartedService(WizardDownloadService.class);
        waitFor(() -> state() == 1);
        assertEquals("From File", Utils.GetSQLResultString(wizards.database, "SELECT name FROM wizard_source", ""));

        File zipped = write("Opened.liwizard", wizard("Opened"), true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(zipped));
        // The VIEW intent, limited to this package, must resolve first to ActivityWizardDetal, so
        // opening a .liwizard file lands on the detail screen.
        assertEquals(ActivityWizardDetal.class.getName(), app.getPackageManager().queryIntentActivities(view.setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        // Starting the detail screen with a file URI starts the download; this file is zipped, so
        // zip archives must be read too.
        ActivityWizardDetal detail = Robolectric.buildActivity(ActivityWizardDetal.class, view).setup().get();
        runStartedService(WizardDownloadService.class);
        waitFor(() -> detail.mPager.getVisibility() == View.VISIBLE);
        assertEquals("Opened", detail.getSupportActionBar().getSubtitle());
        assertEquals(2, detail.mTabLayout.getTabCount());
    }

    @Test
    public void aUrlThatFailsIsTold() throws Exception {
        // Binding to port 0 and closing yields a free port with nothing listening, so the first
        // URL is refused on connect.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        openWizards();
        // The server holds only /Channels.liwizard, so /missing.liwizard asks for a path it was
        // not given.
        String missing = serve("/Channels.liwizard", new byte[0]) + "/missing.liwizard";
        for (String url : new String[]{"http://127.0.0.1:" + port + "/none.liwizard", missing, stalled()}) {
            // Cleared for each URL so that state reads only this attempt's broadcast.
            shadowOf(app).clearBroadcastIntents();
            WizardDownloadService.startWizard(main, url);
            runStartedService(WizardDownloadService.class);
            waitFor(() -> state() == -1);
            assertEquals(-1, state());
        }
        // Every failure must also show the wizard_error toast and leave no source row.
        waitFor(() -> app.getString(R.string.wizard_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.wizard_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Utils.GetSQLResultInt(wizards.database, "SELECT count(*) FROM wizard_source", -1));
    }

    ActivityWizardDetal detailOf(String name) throws Exception {
        // startWizard is given a plain file path here, not a URL.
        WizardDownloadService.startWizard(main, write("w.liwizard", wizard(name), false).getPath());
        runStartedService(WizardDownloadService.class);
        waitFor(() -> state() == 1);
        // The query takes the first row, so this expects a single source.
        long id = Utils.GetSQLResultLong(wizards.database, "SELECT _id FROM wizard_source", 0);
        ActivityWizardDetal detail = Robolectric.buildActivity(ActivityWizardDetal.class, new Intent().putExtra("id_source", id)).setup().get();
        ShadowLooper.idleMainLooper();
        return detail;
    }

    @Test
    public void detailAddsPlaylistsAndGuideSources() throws Exception {
        ActivityWizardDetal detail = detailOf("Detail");
        ListView playlists = field(detail.fragmentWizardPlaylists, "mList");
        waitFor(() -> playlists.getAdapter().getCount() == 2);
        // The adapter order is not fixed by the test, so rows are found by name; any row that is
        // not Online TV counts as the embedded one.
        int online = -1, embedded = -1;
        for (int i = 0; i < 2; i++) {
            android.database.Cursor c = (android.database.Cursor) playlists.getAdapter().getItem(i);
            if ("Online TV".equals(c.getString(c.getColumnIndex("name")))) online = i; else embedded = i;
        }
        // A URL playlist opens ActivityNewPlaylist with type 2 and its url, name, update hours (6)
        // and radio flag.
        playlists.performItemClick(null, online, 0);
        Intent add = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityNewPlaylist.class.getName(), add.getComponent().getClassName());
        assertEquals(2, add.getIntExtra("type", 0));
        assertEquals("http://127.0.0.1/tv.m3u", add.getStringExtra("url"));
        assertEquals("Online TV", add.getStringExtra("name"));
        assertEquals(6, add.getIntExtra("autoupdate", 0));
        assertFalse(add.getBooleanExtra("is_radio", true));
        // The embedded playlist gives type 3 and puts the decoded source on the clipboard, which
        // must equal RADIO exactly.
        playlists.performItemClick(null, embedded, 0);
        add = shadowOf(detail).getNextStartedActivity();
        assertEquals(3, add.getIntExtra("type", 0));
        assertTrue(add.getBooleanExtra("is_radio", false));
        assertEquals(RADIO, Utils.GetClipboardText());
        ActivityNewPlaylist newPlaylist = Robolectric.buildActivity(ActivityNewPlaylist.class, add).setup().get();
        newPlaylist.findViewById(R.id.save).performClick();
        waitFor(newPlaylist::isFinishing);
        // Saving must write the playlist with is_radio 1 and its one item, Jazz FM, from the
        // embedded M3U.
        assertEquals("Embedded radio|1|Jazz FM", Utils.GetSQLResultString(LazyIPTVApplication.getInstance().GetDBHelperData().database,
                "SELECT p.name||'|'||p.is_radio||'|'||pi.name FROM playlists p, playlist_items pi WHERE pi.id_playlist=p._id", ""));

        // The group menu lists the wizard's playlist groups; choosing Radio leaves one of the two
        // playlists.
        android.view.MenuItem group = menu(detail).findItem(R.id.im_group);
        assertTrue(group.isVisible());
        android.view.MenuItem radio = null;
        for (int i = 0; i < group.getSubMenu().size(); i++)
            if ("Radio".equals(group.getSubMenu().getItem(i).getTitle().toString())) radio = group.getSubMenu().getItem(i);
        detail.fragmentWizardPlaylists.onOptionsItemSelected(radio);
        waitFor(() -> playlists.getAdapter().getCount() == 1);
        assertEquals(1, playlists.getAdapter().getCount());

        ListView epgs = field(detail.fragmentWizardEpgs, "mList");
        waitFor(() -> epgs.getAdapter().getCount() == 2);
        // Clicking the first guide, Guide A, opens a dialog; positive adds it to the guide
        // database with its URL and shift 1.
        epgs.performItemClick(null, 0, 0);
        epgs.getAdapter().getView(1, null, epgs);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Guide A|http://127.0.0.1/a.xml|1", Utils.GetSQLResultString(LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database,
                "SELECT name||'|'||url||'|'||shift FROM tvprogram_source", ""));

        // recreate destroys and rebuilds the activity as a rotation does; update from the rebuilt
        // activity must still start the service and refill the guide list.
        org.robolectric.android.controller.ActivityController<ActivityWizardDetal> rotated =
                Robolectric.buildActivity(ActivityWizardDetal.class, detail.getIntent()).setup().recreate();
        shadowOf(rotated.get()).clickMenuItem(R.id.im_update);
        runStartedService(WizardDownloadService.class);
        // detailOf already sent one state-1 broadcast, so a count of 2 means the update finished.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getIntExtra("state", 0) == 1).count() == 2);
        ListView restored = field(rotated.get().fragmentWizardEpgs, "mList");
        waitFor(() -> restored.getAdapter().getCount() == 2);
        assertEquals(2, restored.getAdapter().getCount());
    }

    @Test
    public void updateCheckAtStartMarksAChangedWizard() throws Exception {
        HttpServer head = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with only a Last-Modified header and no body (length -1); the check
        // must store that header.
        head.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Last-Modified", "Wed, 16 Dec 2026 10:00:00 GMT");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        head.start();
        try {
            String url = "http://127.0.0.1:" + head.getAddress().getPort() + "/Channels.liwizard";
            long id = wizards.insertWizardSource("1", "Remote", url, "", 1000);
            // set_lastrun is 1000 + 13 * 3600000 = 46,801,000 ms, 13 hours past the 1000 given to
            // the source.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("set_lastrun", 1000 + 13 * 3600000L)
                    .putString("last_ver", Utils.getCurrentVersion(app)).commit();
            while (shadowOf(app).getNextStartedService() != null) ;
            LazyIPTVApplication.getInstance().runOnStart(main);
            runStartedService(WizardCheckService.class);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
            // The check stores the server's Last-Modified and sets needupdate to 1 for the source.
            assertEquals("Wed, 16 Dec 2026 10:00:00 GMT|1", Utils.GetSQLResultString(wizards.database, "SELECT lastmodifed||'|'||needupdate FROM wizard_source", ""));
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(ActivityWizardDetal.class.getName(), open.getComponent().getClassName());
            assertEquals(id, open.getLongExtra("id_source", 0));
            // A notification for another id must leave the first listed notification opening id +
            // 1, not the old id.
            Robolectric.buildIntentService(WizardCheckService.class).get().showNotification(app, id + 1, "Other");
            n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals(id + 1, shadowOf(n.contentIntent).getSavedIntent().getLongExtra("id_source", 0));
        } finally {
            // Stops at once even when an assertion fails, freeing the port.
            head.stop(0);
        }
    }
}
