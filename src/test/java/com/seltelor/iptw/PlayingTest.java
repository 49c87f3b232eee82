/*
 * Robolectric tests that drive UtilsPlayer.PlayChannel and the screens around it, and check where
 * each play ends up: a chooser or a direct view intent, an intent for one installed player
 * package, a UDP proxy URL, the StreamService foreground service, the ChannelSwitcher overlay
 * window, or a UPnP renderer. Before each test, channels() opens ActivityMain and inserts one
 * playlist whose four items each use a different kind of URL. Results are read from the shadow
 * queues of started activities and services, from database queries, from notifications and from
 * toasts. Those queues are popped one launch at a time, so each test must drain them in the same
 * order the plays happen.
 */
package com.seltelor.iptw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltelor.streammediaplayer.StreamService;
import com.seltelor.upnp.UPNPPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import renderer.MediaRendererStandIn;

public class PlayingTest extends AppTest {

    ActivityMain main;
    DBHelperData db;
    /**
     * Row ids from the inserts in channels(): tv is the playlist and the other four are its items
     * in insertion order, which is also the order the channel switcher lists them.
     */
    long tv, cnn, udpChannel, youtube, ace;

    @Before
    public void channels() {
        main = startMain();
        db = LazyIPTVApplication.getInstance().GetDBHelperData();
        // All four channels sit in one playlist so that each URL kind can be played from the same
        // source: a plain stream link, a multicast udp address, a clip page link and a bare
        // hexadecimal id.
        tv = db.InsertPlaylist("TV", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, false, 1000, 0);
        cnn = db.InsertPlaylistItem(tv, "cnn", "CNN International", "http://127.0.0.1/cnn", "http://127.0.0.1/cnn.png", -1, 0, 0, 0);
        udpChannel = db.InsertPlaylistItem(tv, "euronews", "Euronews", "udp://@239.0.0.1:1234", "", -1, 0, 0, 0);
        youtube = db.InsertPlaylistItem(tv, "", "Clip", "https://www.youtube.com/watch?v=abc", "", -1, 0, 0, 0);
        ace = db.InsertPlaylistItem(tv, "", "Match", "0123456789abcdef", "", -1, 0, 0, 0);
    }

    /**
     * Plays an item and returns what was launched: the intent wrapped in EXTRA_INTENT when a
     * chooser started, otherwise the started intent itself, or null when nothing started. udp is a
     * proxy row id, and -1 leaves the choice to the app. getNextStartedActivity pops the queue, so
     * each call consumes one launch.
     */
    Intent played(long item, long udp) {
        UtilsPlayer.PlayChannel(main, LazyIPTVConstants.SOURCE_PLAYLIST, item, udp);
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction()))
            return started.getParcelableExtra(Intent.EXTRA_INTENT);
        return started;
    }

    /**
     * Writes set_video_default with commit(), which stores it synchronously before the next
     * PlayChannel reads it. The tests show that "2" launches ACTION_VIEW directly, "3" targets the
     * package named by Settings.MXPLAYER_AD, and the unset value opens a chooser.
     */
    void setVideoDefault(String value) {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("set_video_default", value).commit();
    }

    @Test
    public void playAChannelWithEachPlayerAndLink() {
        Intent chooser = null;
        UtilsPlayer.PlayChannel(main, LazyIPTVConstants.SOURCE_PLAYLIST, cnn, -1);
        chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1/cnn", view.getDataString());
        assertEquals("video/*", view.getType());
        assertEquals(1, Utils.GetSQLResultInt(db.database, "SELECT count(*) FROM history WHERE id_playlist_item=" + cnn, 0));

        setVideoDefault("2");
        // Pops anything still queued so that the read after the next play sees only that play's
        // launch.
        Intent direct = shadowOf(main).getNextStartedActivity();
        UtilsPlayer.PlayChannel(main, LazyIPTVConstants.SOURCE_PLAYLIST, cnn, -1);
        direct = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, direct.getAction());

        PackageInfo mx = new PackageInfo();
        mx.packageName = Settings.MXPLAYER_AD;
        // Registering the package with the shadow package manager makes it count as installed.
        // Under preference "3" the intent then names that package and passes the URL and the title
        // as one-element video_list and video_list.name extras.
        shadowOf(main.getPackageManager()).installPackage(mx);
        setVideoDefault("3");
        Intent mxIntent = played(cnn, -1);
        assertEquals(Settings.MXPLAYER_AD, mxIntent.getPackage());
        assertEquals(Uri.parse("http://127.0.0.1/cnn"), mxIntent.getParcelableArrayExtra("video_list")[0]);
        assertArrayEquals(new String[]{"CNN International"}, mxIntent.getStringArrayExtra("video_list.name"));

        setVideoDefault("2");
        db.database.execSQL("INSERT INTO udp (ip, port, use_default) VALUES ('127.0.0.1', 4022, 0)");
        long proxy = Utils.GetSQLResultLong(db.database, "SELECT _id FROM udp", 0);
        assertEquals("http://127.0.0.1:4022/udp/239.0.0.1:1234", played(udpChannel, proxy).getDataString());
        // Once a row has use_default=1, passing -1 selects that row (here the one on port 4023)
        // instead of the first row.
        db.database.execSQL("INSERT INTO udp (ip, port, use_default) VALUES ('127.0.0.2', 4023, 1)");
        assertEquals("http://127.0.0.2:4023/udp/239.0.0.1:1234", played(udpChannel, -1).getDataString());

        Intent clip = played(youtube, -1);
        assertEquals("https://www.youtube.com/watch?v=abc", clip.getDataString());
        assertTrue(clip.getBooleanExtra("force_fullscreen", false));
        assertEquals("acestream://0123456789abcdef", played(ace, -1).getDataString());
    }

    @Test
    public void aUdpChannelWithNoProxyGoesToTheSystemAsIs() {
        setVideoDefault("2");
        Intent view = played(udpChannel, -1);
        assertEquals("udp://@239.0.0.1:1234", view.getDataString());
        assertNull(view.getType());
    }

    @Test
    public void aLockedChannelAsksThePassword() {
        // Parental control is enabled with a password, and ReadSetting re-reads the settings so
        // the in-memory copy holds them before the channel is marked locked.
        Settings.saveEnableParentalControl(main, true);
        Settings.savePassParentalControl(main, "42");
        LazyIPTVApplication.getInstance().GetSettings().ReadSetting();
        db.SetParentalControlPlaylistItem(cnn, true);
        UtilsPlayer.PlayChannel(main, LazyIPTVConstants.SOURCE_PLAYLIST, cnn, -1);
        // Nothing may start before the password is typed. The keypad is the latest dialog, and the
        // digits 4 and 2 match the saved password, after which the play goes ahead.
        assertNull(shadowOf(main).getNextStartedActivity());
        View pad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        pad.findViewById(R.id.num4).performClick();
        pad.findViewById(R.id.num2).performClick();
        pad.findViewById(R.id.ok).performClick();
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void playWithOpensTheChooser() {
        // Row 0 of the opened playlist is the first inserted item, and its im_playwith popup entry
        // must start a chooser.
        ListView list = openPlaylist(main, tv);
        clickPopup(list.getChildAt(0).findViewById(R.id.submenu), R.id.im_playwith);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void udpProxies() throws Exception {
        // Builds the proxy list screen and adds two proxies through ActivityEditUDP; each save
        // must finish the editor.
        ActivityUDP screen = Robolectric.buildActivity(ActivityUDP.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        for (String port : new String[]{"4022", "4023"}) {
            shadowOf(screen).clickMenuItem(R.id.im_add);
            Intent add = shadowOf(screen).getNextStartedActivity();
            ActivityEditUDP edit = Robolectric.buildActivity(ActivityEditUDP.class, add).setup().get();
            ((EditText) edit.findViewById(R.id.ip)).setText("127.0.0.1");
            ((EditText) edit.findViewById(R.id.port)).setText(port);
            edit.findViewById(R.id.save).performClick();
            assertTrue(edit.isFinishing());
        }
        // The first proxy added becomes the default, so port 4022 holds use_default=1 after both
        // saves.
        assertEquals("4022", Utils.GetSQLResultString(db.database, "SELECT port FROM udp WHERE use_default=1", ""));
        // The list reloads asynchronously, so the test waits for both rows and lays out the screen
        // before reading child views; row 0 then shows the Default label.
        screen.refrestList();
        waitFor(() -> list.getAdapter().getCount() == 2);
        layout(screen);
        assertEquals("Default", ((TextView) list.getChildAt(0).findViewById(R.id.use_default)).getText().toString());
        View second = list.getChildAt(1);
        // Making row 1 the default moves the flag to port 4023. Deleting that default row then
        // hands the flag back to the remaining 4022 row.
        clickPopup(second.findViewById(R.id.submenu), R.id.im_setdefault);
        assertEquals("4023", Utils.GetSQLResultString(db.database, "SELECT port FROM udp WHERE use_default=1", ""));
        clickPopup(second.findViewById(R.id.submenu), R.id.im_delete);
        assertEquals("4022", Utils.GetSQLResultString(db.database, "SELECT port FROM udp WHERE use_default=1", ""));
    }

    @Test
    public void radioPlaysInTheForegroundService() throws Exception {
        // Unlike tv, this playlist is inserted with true as the fifth argument, and playing its
        // item starts StreamService instead of an activity.
        long radio = db.InsertPlaylist("Radio", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, true, 1000, 0);
        long jazz = db.InsertPlaylistItem(radio, "", "Jazz", "http://127.0.0.1/jazz", "", -1, 0, 0, 0);
        // Registers the stream with the shadow media player as a 600000 ms track with no
        // preparation delay, so preparing succeeds. An unregistered URL serves as a failing case
        // further down.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/jazz"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        UtilsPlayer.PlayChannel(main, LazyIPTVConstants.SOURCE_PLAYLIST, jazz, -1);
        Application app = RuntimeEnvironment.getApplication();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.class.getName(), start.getComponent().getClassName());

        // The service is built from the exact intent the app sent and started with start id 1.
        // Idling the main looper for one second lets it prepare and start playing.
        ServiceController<StreamService> controller = Robolectric.buildService(StreamService.class, start).create().startCommand(0, 1);
        StreamService service = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isPlaying());
        // The foreground notification reports playback and offers stop as its first action.
        // Sending that action switches the text to stopped, and sending the first action again
        // resumes playback.
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.streaming_plays), shadowOf(playing).getContentText());
        assertEquals(app.getString(R.string.streaming_stop), playing.actions[0].title);

        playing.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        Notification stopped = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.streaming_stopped), shadowOf(stopped).getContentText());
        stopped.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isPlaying());

        // The notification's content intent reopens ActivityMain with FragmentPlaylist in the
        // content frame.
        Intent tap = shadowOf(stopped.contentIntent).getSavedIntent();
        ActivityMain opened = Robolectric.buildActivity(ActivityMain.class, tap).setup().get();
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPlaylist);

        // The blues stream errors 1000 ms into playback, and the unknown stream has no media info
        // at all. Each is sent to the same service with start id 2, and the looper is idled 2 s,
        // past the 1 s error, so both must end stopped with the playback-error text.
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(600000, 0);
        breaks.scheduleErrorAtOffset(1000, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/blues"), breaks);
        long blues = db.InsertPlaylistItem(radio, "", "Blues", "http://127.0.0.1/blues", "", -1, 0, 0, 0);
        long unknown = db.InsertPlaylistItem(radio, "", "Unknown", "http://127.0.0.1/unknown", "", -1, 0, 0, 0);
        for (long channel : new long[]{blues, unknown}) {
            UtilsPlayer.PlayChannel(main, LazyIPTVConstants.SOURCE_PLAYLIST, channel, -1);
            controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(service.isPlaying());
            assertEquals(app.getString(R.string.streaming_playbackerror), shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        }

        // The second notification action makes the service stop itself.
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void channelSwitcherFloatsOverThePlayer() {
        // The overlay permission and the set_channelswitcher preference together make PlayChannel
        // also start ChannelSwitcher; its start intent is read from the application's service
        // queue.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("set_channelswitcher", true).commit();
        LazyIPTVApplication.getInstance().GetSettings().ReadSetting();
        UtilsPlayer.PlayChannel(main, LazyIPTVConstants.SOURCE_PLAYLIST, cnn, -1);
        Application app = RuntimeEnvironment.getApplication();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ChannelSwitcher.class.getName(), start.getComponent().getClassName());

        ChannelSwitcher switcher = Robolectric.buildService(ChannelSwitcher.class, start).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE));
        View window = null;
        // The floating window is the view held by the shadow window manager whose type is
        // TYPE_SYSTEM_ALERT; if there are several, the last one wins.
        for (View added : wm.getViews())
            if (((WindowManager.LayoutParams) added.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
                window = added;
        assertNotNull(window);

        // Tapping the switcher shows the container, which lists the four channels of the playlist.
        window.findViewById(R.id.switcher).performClick();
        assertEquals(View.VISIBLE, window.findViewById(R.id.container).getVisibility());
        ListView list = (ListView) window.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Position 2 is the clip item, inserted third. Picking it plays that link and hides the
        // container.
        list.performItemClick(null, 2, 0);
        Intent played = shadowOf(app).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=abc", played.getDataString());
        assertEquals(View.GONE, window.findViewById(R.id.container).getVisibility());

        window.findViewById(R.id.switcher).performClick();
        // Opening the container again and idling for DELAY_WINDOW plus 100 ms shows that it hides
        // on its own after that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ChannelSwitcher.DELAY_WINDOW + 100));
        assertEquals(View.GONE, window.findViewById(R.id.container).getVisibility());

        // The close button makes the service stop itself.
        window.findViewById(R.id.close).performClick();
        assertTrue(shadowOf(switcher).isStoppedBySelf());
    }

    /**
     * Stores the given address under SEARCH_ADDRESS_KEY, the address the UPnP search reads, so
     * discovery queries that address.
     */
    void pointSearchAt(String address) {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(UPNPPlayer.SEARCH_ADDRESS_KEY, address).commit();
    }

    @Test
    public void playsOnAUpnpRenderer() throws Exception {
        MediaRendererStandIn renderer = new MediaRendererStandIn("Living room");
        try {
            pointSearchAt(renderer.searchAddress());
            ListView list = openPlaylist(main, tv);
            clickPopup(list.getChildAt(0).findViewById(R.id.submenu), R.id.im_dlna);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            ListView renderers = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals("Living room", renderers.getAdapter().getItem(0));
            pickInLatestDialog(0);
            waitFor(() -> renderer.actions.size() == 2);
            assertEquals("[SetAVTransportURI, Play]", renderer.actions.toString());
            assertEquals("http://127.0.0.1/cnn", renderer.currentUri);
            assertTrue(renderer.currentMetadata.contains("<dc:title>CNN International</dc:title>")
                    && renderer.currentMetadata.contains("http://127.0.0.1/cnn.png"));
            waitFor(() -> main.getString(R.string.process_ok).equals(ShadowToast.getTextOfLatestToast()));

            // Constructing UPNPPlayer starts the same flow directly. Sending the multicast address
            // makes the renderer answer with an error, whose text is appended to upnp_error in the
            // toast.
            new UPNPPlayer(main, "", "Euronews", "", "udp://@239.0.0.1:1234");
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            pickInLatestDialog(0);
            waitFor(() -> ShadowToast.getTextOfLatestToast().toString().contains("Resource not found"));
            assertEquals(main.getString(R.string.upnp_error) + "Resource not found", ShadowToast.getTextOfLatestToast());
        } finally {
            renderer.stop();
        }
    }

    @Test
    public void noRendererIsTold() throws Exception {
        // The renderer is started only to obtain a search address and is then stopped, so nothing
        // answers there and the upnp_notfound toast is expected.
        MediaRendererStandIn renderer = new MediaRendererStandIn("Gone");
        String address = renderer.searchAddress();
        renderer.stop();
        pointSearchAt(address);
        new UPNPPlayer(main, "", "CNN", "", "http://127.0.0.1/cnn");
        waitFor(() -> main.getString(R.string.upnp_notfound).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.upnp_notfound), ShadowToast.getTextOfLatestToast());
    }
}
