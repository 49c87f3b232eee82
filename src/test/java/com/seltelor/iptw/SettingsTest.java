/*
 * Exercises the settings screen and the behaviour its preferences control, under Robolectric. The
 * setup builds the main activity through a controller that the tests keep. settings() reopens the
 * preferences page on the current activity instance each time, because a theme change recreates
 * the activity. Shared helpers click preferences, type codes on the keypad dialog and resolve the
 * theme colour. Tests cover the theme, locale and start screen, the player choice and switches,
 * clearing images, packing the database and rating, the rate prompt, the parental control
 * password, and backup and restore.
 */
package com.seltelor.iptw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

public class SettingsTest extends AppTest {

    /**
     * The controller is kept because controller.get() returns the replacement instance after the
     * activity is recreated.
     */
    ActivityController<ActivityMain> controller;
    ActivityMain main;
    DBHelperData db;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        db = LazyIPTVApplication.getInstance().GetDBHelperData();
    }

    FragmentPreference settings() {
        // main is refreshed first, since an earlier theme change may have replaced the activity.
        main = controller.get();
        main.openMode(ActivityMain.MODE_SETTINGS, 0);
        ShadowLooper.idleMainLooper();
        // The preferences page sits in the framework fragment manager, not the support one that
        // the other screens use.
        return (FragmentPreference) main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Calling the click listener directly skips view layout. Idling afterwards runs any dialog or
     * activity start it posted.
     */
    static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    /** Types a code on the keypad dialog shown last and presses OK. */
    static void keypad(String code) {
        View pad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        int[] keys = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};
        // Each digit indexes the key table: for '7', '7' - '0' gives 7 and so R.id.num7.
        for (char c : code.toCharArray()) pad.findViewById(keys[c - '0']).performClick();
        pad.findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The attribute is resolved on the current instance with references followed, so data holds
     * the colour int of the active theme.
     */
    int colorPrimary() {
        TypedValue value = new TypedValue();
        controller.get().getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void themeLocaleAndOnStartTakeEffect() {
        ListPreference theme = (ListPreference) settings().findPreference("set_theme");
        int before = colorPrimary();
        theme.setValue("2");
        ShadowLooper.idleMainLooper();
        // Choosing a theme recreates the activity, so the controller now returns another instance.
        assertNotSame(main, controller.get());
        assertEquals(2, LazyIPTVApplication.getInstance().GetSettings().Theme);
        // Theme "2" must resolve colorPrimary to this ARGB value, which differs from the colour in
        // use before.
        assertEquals(0xff546e7a, colorPrimary());
        assertTrue(before != colorPrimary());
        // The recreated activity reopens the settings page rather than its default screen.
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPreference);

        // The default locale is restored in finally so later tests do not run in Russian.
        Locale locale = Locale.getDefault();
        try {
            ((ListPreference) settings().findPreference("set_locale")).setValue("ru");
            ShadowLooper.idleMainLooper();
            assertEquals("ru", Locale.getDefault().getLanguage());
        } finally {
            Locale.setDefault(locale);
        }

        // A playlist with one item gives the start screens something to open.
        long tv = db.InsertPlaylist("TV", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, false, 0, 0);
        db.InsertPlaylistItem(tv, "", "One", "http://127.0.0.1/1", "", -1, 0, 0, 0);
        FragmentPreference page = settings();
        ((ListPreference) page.findPreference("set_playlistmode")).setValue("3");
        ((ListPreference) page.findPreference("set_onstart")).setValue("3");
        // A fresh activity reads set_onstart "3" and opens the playlist manager.
        ActivityMain next = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPlaylistManager);
        next.modeSwitcherListener.OpenPlaylist(tv);
        ShadowLooper.idleMainLooper();
        layout(next);
        GridView grid = find(next.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView(), GridView.class);
        // Playlist mode "3" shows the playlist as a grid of two columns.
        assertEquals(2, grid.getNumColumns());
        ((ListPreference) page.findPreference("set_onstart")).setValue("2");
        next = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Start mode "2" opens the playlist itself instead.
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPlaylist);
    }

    @Test
    public void playerSwitcherAndOtherSwitchesTakeEffect() {
        FragmentPreference page = settings();
        // Installing a package under Settings.MXPLAYER_PRO lets player choice "3" be stored as
        // VideoDefault 3.
        PackageInfo mx = new PackageInfo();
        mx.packageName = Settings.MXPLAYER_PRO;
        shadowOf(main.getPackageManager()).installPackage(mx);
        ((ListPreference) page.findPreference("set_video_default")).setValue("3");
        assertEquals(3, LazyIPTVApplication.getInstance().GetSettings().VideoDefault);

        // Without overlay permission, the change listener refuses the switch by returning false
        // and opens the system permission screen.
        ShadowSettings.setCanDrawOverlays(false);
        CheckBoxPreference switcher = (CheckBoxPreference) page.findPreference("set_channelswitcher");
        assertFalse(switcher.getOnPreferenceChangeListener().onPreferenceChange(switcher, true));
        Intent overlay = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Once permission is granted, returning from that screen checks the switch and turns
        // ChannelSwitcher on.
        page.onActivityResult(FragmentPreference.RESULT_ACTIVITY_OVERLAY, Activity.RESULT_OK, null);
        assertTrue(switcher.isChecked());
        assertTrue(LazyIPTVApplication.getInstance().GetSettings().ChannelSwitcher);

        // Each box is flipped from its current state, and the string below records the four values
        // that must result.
        for (String key : new String[]{"set_channelswitcher_hide", "set_tvshort", "set_clicableicon", "set_autostart"}) {
            CheckBoxPreference box = (CheckBoxPreference) page.findPreference(key);
            box.setChecked(!box.isChecked());
        }
        Settings s = LazyIPTVApplication.getInstance().GetSettings();
        assertEquals("false true false true", s.ChannelSwitcherAutohide + " " + s.TvShort + " " + s.ClickableLogo + " " + s.AutostartBoot);

        click(page.findPreference("set_udp"));
        assertEquals(ActivityUDP.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The about entry shows the version name of the app under test.
        assertEquals("1.0", page.findPreference("set_about").getSummary());
    }

    @Test
    public void clearImagesPackDatabaseAndRate() throws Exception {
        FragmentPreference page = settings();
        // A file inside the image cache folder confirms that clearing removes the whole folder,
        // not only its contents.
        File cache = new File(main.getCacheDir(), "picasso-cache");
        cache.mkdirs();
        Files.write(new File(cache, "logo").toPath(), new byte[]{1, 2, 3});
        click(page.findPreference("set_clearimages"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(cache.exists());

        // Inserting and deleting a playlist leaves work for packing. Packing runs in the
        // background, so the test polls until the guide database is unlocked.
        db.InsertPlaylist("Gone", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, false, 0, 0);
        db.database.execSQL("DELETE FROM playlists");
        click(page.findPreference("set_dbpack"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked());
        assertFalse(LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked());
        // PackDB is called while a transaction is open on the data database, and it must still
        // leave the guide database unlocked.
        db.database.beginTransaction();
        LazyIPTVApplication.getInstance().GetDBHelperTVProgram().PackDB();
        db.database.endTransaction();
        assertFalse(LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked());

        // A fake store package with application info lets the rate entry open the store link.
        // Opening it also records that the rate dialog was handled.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new android.content.pm.ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(main.getPackageManager()).installPackage(store);
        click(page.findPreference("set_rate"));
        assertEquals("market://details?id=com.seltelor.iptw", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("set_rate_dialog", false));
    }

    @Test
    public void rateIsAskedOnALaterStart() {
        // A stored version equal to the current one and a last launch three days back make
        // runOnStart show the rate prompt.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("last_ver", Utils.getCurrentVersion(main))
                .putLong("set_rate_lastlaunch", System.currentTimeMillis() - 3 * 24 * 3600000L).commit();
        LazyIPTVApplication.getInstance().runOnStart(main);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(main.getString(R.string.txt_rater_button_latter), ask.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // "Later" stores the current time as the last launch. That is why the second runOnStart
        // below shows nothing.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getLong("set_rate_lastlaunch", 0) > System.currentTimeMillis() - 60000);
        // Resetting the dialog shadow means any dialog seen afterwards must come from the second
        // runOnStart.
        ShadowDialog.reset();
        LazyIPTVApplication.getInstance().runOnStart(main);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void parentalControlPasswordSetResetAndRefused() {
        FragmentPreference page = settings();
        CheckBoxPreference enable = (CheckBoxPreference) page.findPreference("set_parentalcontorl_enable");
        // The listener allows enabling, and checking the box opens the keypad to enter and then
        // confirm a password.
        assertTrue(enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true));
        enable.setChecked(true);
        keypad("1234");
        keypad("4321");
        assertEquals(main.getString(R.string.parentalcontrol_notmarch), ShadowToast.getTextOfLatestToast());
        // After the mismatch, one more entry matching "1234" completes the password.
        keypad("1234");
        Settings settings = LazyIPTVApplication.getInstance().GetSettings();
        assertTrue(settings.isCompleteParentalControl());
        assertTrue(settings.checkPassParentalControl(main, "1234"));
        assertEquals(main.getString(R.string.setting_parentalcontrol_resetpass_summary_pass_on), page.findPreference("set_parentalcontrol_reset_pass").getSummary());

        // Resetting first asks for the current password. "9999" is refused, then "1234" is
        // accepted and "5678" is entered twice.
        click(page.findPreference("set_parentalcontrol_reset_pass"));
        keypad("9999");
        assertEquals(main.getString(R.string.parentalcontrol_incorrect), ShadowToast.getTextOfLatestToast());
        keypad("1234");
        keypad("5678");
        keypad("5678");
        assertTrue(LazyIPTVApplication.getInstance().GetSettings().checkPassParentalControl(main, "5678"));

        long tv = db.InsertPlaylist("Kids", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, false, 0, 0);
        long item = db.InsertPlaylistItem(tv, "", "Film", "http://127.0.0.1/film", "", -1, 0, 0, 1);
        // Playing the item below must first ask for the password, and the old password "1234" is
        // refused without starting anything.
        LazyIPTVApplication.getInstance().GetSettings().setCurrentParentalControl(false);
        UtilsPlayer.PlayChannel(main, LazyIPTVConstants.SOURCE_PLAYLIST, item, -1);
        keypad("1234");
        assertEquals(main.getString(R.string.parentalcontrol_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        keypad("5678");
        // The started intent wraps, in EXTRA_INTENT, a view intent whose data is the item's URL.
        assertEquals("http://127.0.0.1/film", ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void backupAndRestore() throws Exception {
        long tv = db.InsertPlaylist("Saved", LazyIPTVConstants.TYPE_PLAYLIST_EMPTY, "", false, false, 0, 0);
        FragmentPreference page = settings();
        // The folder is returned as the picker result, and the backup written there must be one
        // file named lazyiptv-*.libackup.
        File folder = new File(main.getCacheDir(), "backups");
        folder.mkdirs();
        click(page.findPreference("set_backup"));
        Intent backup = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.doit), backup.getStringExtra("action"));
        shadowOf(main).receiveResult(backup, Activity.RESULT_OK, new Intent().putExtra("path", folder.getPath()));
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("lazyiptv-.*\\.libackup"));

        // The playlist and the start page rows are removed so that restoring has to bring them
        // back.
        db.DeletePlaylist(tv);
        db.database.execSQL("DELETE FROM startpage");
        click(page.findPreference("set_restore"));
        Intent restore = shadowOf(main).getNextStartedActivity();
        assertEquals("libackup", restore.getStringExtra("ext"));
        shadowOf(main).receiveResult(restore, Activity.RESULT_OK, new Intent().putExtra("filename", saved[0].getPath()));
        // The data helper is fetched again after the restore instead of reusing db.
        DBHelperData restored = LazyIPTVApplication.getInstance().GetDBHelperData();
        assertEquals("Saved", restored.GetPlaylistName(tv));
        boolean inDrawer = false;
        // The restored playlist must also appear in the navigation drawer.
        for (int i = 0; i < main.mDrawerAdapter.getCount(); i++) inDrawer |= "Saved".equals(main.mDrawerAdapter.getItem(i).getTitle());
        assertTrue(inDrawer);
        main.openMode(ActivityMain.MODE_STARTPAGE, 0);
        ShadowLooper.idleMainLooper();
        // After restoring, the start page lists 8 entries.
        assertEquals(8, ((FragmentStartpage) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).mAdapter.getCount());
    }
}
