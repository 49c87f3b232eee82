/*
 * Exercises programme reminders under Robolectric. The setup seeds one guide source, one channel
 * and three shows around the current time. Each test then sets or removes reminders from the day
 * pages, the show search or the reminders screen. It checks the stored rows, the next alarm read
 * through the shadow alarm manager, the notification the receiver posts and the re-arming the boot
 * receiver does. All tests share the fields filled in guide(), so any times they assert are built
 * from now, later and hour.
 */
package com.seltelor.iptw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RemindersTest extends AppTest {

    ActivityMain main;
    Application app;
    DBHelperData db;
    /**
     * source is the id of the seeded guide source, now is the wall clock at setup, later is the
     * next whole hour, and hour is one hour in milliseconds.
     */
    long source, now, later, hour = 3600000L;

    @Before
    public void guide() {
        main = startMain();
        app = RuntimeEnvironment.getApplication();
        db = LazyIPTVApplication.getInstance().GetDBHelperData();
        DBHelperEPG epg = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
        EPGHelper.InsertEPGSource(epg.database, "Guide", "http://127.0.0.1/guide.xml", "", 1, 1, 0);
        source = Utils.GetSQLResultLong(epg.database, "SELECT max(_id) FROM tvprogram_source", 0);
        // The channel row pairs id_channel 'c1' with base_id_channel 'bbc_one', and the reminder
        // rows asserted below carry that base id.
        epg.database.execSQL("INSERT INTO tvprogram_channels (id_source,id_channel,name,name_low,icon,base_id_channel) VALUES (?,'c1','BBC One','bbc one','','bbc_one')", new Object[]{source});
        now = System.currentTimeMillis();
        // Flooring to the hour and adding one always lands strictly after now: with now at 10:20,
        // now / hour gives 10 and (10 + 1) * hour gives 11:00. So "Later" has not begun when the
        // tests run.
        later = (now / hour + 1) * hour;
        long minute = 60000L;
        // "On air" runs from five minutes before now to five minutes after, so it has already
        // started. "Later" and "Latest" follow back to back from later.
        String[][] shows = {{"On air", "" + (now - 5 * minute), "" + (now + 5 * minute)},
                {"Later", "" + later, "" + (later + hour)}, {"Latest", "" + (later + hour), "" + (later + 2 * hour)}};
        for (String[] show : shows)
            epg.database.execSQL("INSERT INTO tvprogram_program (id_source,id_channel,title,category,desc,time_start,time_end) VALUES (?,'c1',?,'','',?,?)",
                    new Object[]{source, show[0], Long.parseLong(show[1]), Long.parseLong(show[2])});
    }

    /**
     * Reading the shadow lets tests inspect the earliest pending alarm without waiting for it to
     * fire.
     */
    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    ActivityEPGChannel dayPages() {
        ActivityEPGChannel days = Robolectric.buildActivity(ActivityEPGChannel.class,
                new Intent().putExtra("id_source", source).putExtra("id_channel", "c1")).setup().get();
        // Running posted work lets the day pages load their lists before tap() searches them.
        ShadowLooper.idleMainLooper();
        return days;
    }

    /** Taps the show on the day page that lists it; another row is bound while its dialog is open. */
    void tap(ActivityEPGChannel days, String title) {
        // Every fragment is cast to FragmentEPGPage, so the activity must hold only day pages.
        for (android.support.v4.app.Fragment page : days.getSupportFragmentManager().getFragments()) {
            ListView list = ((FragmentEPGPage) page).list;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Cursor c = (Cursor) list.getAdapter().getItem(i);
                if (title.equals(c.getString(c.getColumnIndex("title")))) {
                    list.performItemClick(null, i, 0);
                    // Index 0 binds the last row and any other index binds row 0, so with more
                    // than one row the bound row differs from the tapped one.
                    list.getAdapter().getView(i == 0 ? list.getAdapter().getCount() - 1 : 0, null, list);
                    return;
                }
            }
        }
        // Failing here names the missing show rather than leaving a later assertion to fail
        // without that context.
        throw new AssertionError(title + " is on no day page");
    }

    @Test
    public void setAndRemoveFromTheDayPage() {
        ActivityEPGChannel page = dayPages();
        tap(page, "Latest");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        tap(page, "Later");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The inner ORDER BY time_start puts "Later" first even though "Latest" was tapped first.
        // Each row must also carry the channel name and base id taken from the guide.
        assertEquals("Later|BBC One|bbc_one,Latest|BBC One|bbc_one", Utils.GetSQLResultString(db.database,
                "SELECT group_concat(program||'|'||channel||'|'||base_id_channel) FROM (SELECT * FROM reminders ORDER BY time_start)", ""));
        // The next alarm is the earliest reminder, "Later" at later, not the one set first.
        assertEquals(later, alarms().getNextScheduledAlarm().triggerAtTime);
        boolean refreshed = false;
        // OR-ing over all sent broadcasts passes if any one of them is the reminders refresh.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            refreshed |= LazyIPTVConstants.BROADCAST_REMINDERS_REFRESH.equals(i.getAction());
        assertTrue(refreshed);

        // Tapping a show that already has a reminder and confirming removes it, so the alarm moves
        // to "Latest" at later + hour.
        tap(page, "Later");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(later + hour, alarms().getNextScheduledAlarm().triggerAtTime);
        tap(page, "Latest");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Once both reminders are removed, no row remains and no alarm is pending.
        assertEquals(0, Utils.GetSQLResultInt(db.database, "SELECT count(*) FROM reminders", -1));
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void aProgrammeAlreadyStartedIsRefused() {
        // "On air" started five minutes before now, so confirming shows the refusal toast and
        // stores nothing.
        tap(dayPages(), "On air");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.reminder_notpossible), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Utils.GetSQLResultInt(db.database, "SELECT count(*) FROM reminders", -1));
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void setAndRemoveFromShowSearch() throws Exception {
        ActivityFindTVShow find = Robolectric.buildActivity(ActivityFindTVShow.class).setup().get();
        ShadowLooper.idleMainLooper();
        find.mSpinnerTime.setSelection(5);
        find.setFilterStr("later");
        ListView shows = (ListView) find.findViewById(R.id.list);
        // Only one row should match the filter "later", because "Latest" does not contain that
        // text.
        waitFor(() -> shows.getAdapter().getCount() == 1);
        // Laying out the activity gives the list a child view at position 0 to click.
        layout(find);
        shows.performItemClick(shows.getChildAt(0), 0, 0);
        // Picking the first dialog entry sets the reminder here and removes it on the second pick
        // below.
        pickInLatestDialog(0);
        assertEquals("Later", Utils.GetSQLResultString(db.database, "SELECT program FROM reminders", ""));
        assertEquals(later, alarms().getNextScheduledAlarm().triggerAtTime);
        shows.performItemClick(shows.getChildAt(0), 0, 0);
        pickInLatestDialog(0);
        assertEquals(0, Utils.GetSQLResultInt(db.database, "SELECT count(*) FROM reminders", -1));
    }

    @Test
    public void theAlarmNotifiesAndArmsTheNext() {
        // Two reminders start at now + 30 min and now + 1 h, the second with an empty base id. The
        // earliest alarm's saved intent is handed straight to the receiver instead of waiting for
        // it to fire.
        Reminder.setReminder(main, "bbc_one", "BBC One", "Later", now + hour / 2, now + hour);
        Reminder.setReminder(main, "", "Local News", "Latest", now + hour, now + 2 * hour);
        Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        new ReminderReceiver().onReceive(app, fired);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification title is the channel name and its text ends with the show title.
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("BBC One", shadowOf(shown).getContentTitle());
        assertTrue(shadowOf(shown).getContentText().toString().endsWith(" Later"));
        // Tapping the notification opens ActivityFindChannel with the base id and the channel
        // name. As asserted, "BBC One" arrives as "bbcone", lower-cased with its space dropped.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ActivityFindChannel.class.getName(), tap.getComponent().getClassName());
        assertEquals("bbc_one", tap.getStringExtra("baseidchannel"));
        assertEquals("bbcone", tap.getStringExtra("channel"));
        // The fired reminder is deleted, and the alarm is re-armed for the one left, at now +
        // hour.
        assertEquals("Latest", Utils.GetSQLResultString(db.database, "SELECT group_concat(program) FROM reminders", ""));
        assertEquals(now + hour, alarms().getNextScheduledAlarm().triggerAtTime);

        // A base id with no guide channel, starting at now + 15 min, becomes the next alarm. It
        // must still produce a second notification.
        Reminder.setReminder(main, "no_such_channel", "Other", "Film", now + hour / 4, now + hour);
        new ReminderReceiver().onReceive(app, shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent());
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void remindersScreenListsAndRemoves() throws Exception {
        // Both reminders are on the same channel, and the screen lists them in start order, so row
        // 0 is "Later".
        Reminder.setReminder(main, "bbc_one", "BBC One", "Later", now + hour / 2, now + hour);
        Reminder.setReminder(main, "bbc_one", "BBC One", "Latest", now + hour, now + 2 * hour);
        main.modeSwitcherListener.OpenReminders();
        ShadowLooper.idleMainLooper();
        FragmentReminders page = (FragmentReminders) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = field(page, "list");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Later", ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.program)).getText().toString());
        // Confirming the dialog for row 0 deletes "Later", leaving one row and moving the alarm to
        // now + hour.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(now + hour, alarms().getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void afterRebootTheAlarmIsArmedAndTheAppMayStart() {
        Reminder.setReminder(main, "bbc_one", "BBC One", "Later", now + hour / 2, now + hour);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarms().getNextScheduledAlarm().operation);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The boot receiver re-arms from the stored row at now + hour / 2, and with autostart off
        // it starts no activity.
        new LazyIPTVBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(now + hour / 2, alarms().getNextScheduledAlarm().triggerAtTime);
        assertNull(shadowOf(app).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("set_autostart", true).commit();
        // ReadSetting reloads the settings object from preferences, so the autostart flag written
        // above takes effect for the next boot.
        LazyIPTVApplication.getInstance().GetSettings().ReadSetting();
        new LazyIPTVBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ActivityMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The manifest must declare exactly one receiver in this package for BOOT_COMPLETED.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0).size());
    }
}
