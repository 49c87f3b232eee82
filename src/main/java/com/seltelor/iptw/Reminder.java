/*
 * Stores programme reminders in the `reminders` table of the application's data database and keeps
 * one system alarm aimed at the earliest of them. `setReminder` saves a new row and
 * `removeReminder` deletes one. Each then calls `restartReminder`, which reads the row with the
 * smallest `time_start`, arms a wake-up broadcast to `ReminderReceiver` carrying that row's
 * fields, and asks the reminders list to refresh.
 */
package com.seltelor.iptw;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Reminder {
    private String mBaseIDChannel;
    private String mChannel;
    private String mProgram;
    private long mTimeStart;
    private long mTimeEnd;
    /**
     * Row id; 0 means the reminder has no row yet, so `save` inserts instead of updating.
     */
    private long mID = 0;

    public Reminder() {
        empty();
    }
    public Reminder(String BaseIDChannel, String Channel, String Program, long TimeStart, long TimeEnd) {
        mBaseIDChannel = BaseIDChannel;
        mChannel = Channel;
        mProgram = Program;
        mTimeStart = TimeStart;
        mTimeEnd = TimeEnd;
    }
    public void empty() {
        mID = 0;
        mBaseIDChannel = "";
        mChannel = "";
        mProgram = "";
        mTimeStart = 0;
        mTimeEnd = 0;
    }

    //Save new Reminder
    public void save() {
        ContentValues cv = new ContentValues();
        cv.put("base_id_channel", mBaseIDChannel);
        cv.put("channel", mChannel);
        cv.put("program", mProgram);
        cv.put("time_start", mTimeStart);
        cv.put("time_end", mTimeEnd);

        SQLiteDatabase db = LazyIPTVApplication.getInstance().GetDBHelperData().database;
        // A positive id updates that row; the constructor that takes values leaves it at 0, so
        // reminders built by `setReminder` are always inserted.
        if (mID > 0)
            db.update("reminders", cv, "_id=" + mID, null);
        else
            db.insert("reminders", null, cv);
    }

    //Restart Reminder
    public static void restartReminder(Context context) {
        // Only the earliest reminder is scheduled; later ones are picked up when this method runs
        // again after a delete.
        Cursor c = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery("SELECT * FROM reminders ORDER BY time_start LIMIT 1", null);
        if (c.moveToFirst()) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ReminderReceiver.class);
            // These extra keys must match the ones `ReminderReceiver.onReceive` reads back.
            intent.putExtra("id", c.getLong(c.getColumnIndex("_id")));
            intent.putExtra("baseidchannel", c.getString(c.getColumnIndex("base_id_channel")));
            intent.putExtra("channel", c.getString(c.getColumnIndex("channel")));
            intent.putExtra("program", c.getString(c.getColumnIndex("program")));
            intent.putExtra("timestart", c.getLong(c.getColumnIndex("time_start")));
            intent.putExtra("timeend", c.getLong(c.getColumnIndex("time_end")));

            // The request code and target class are fixed, so every call yields the same pending
            // intent, and the cancel branch below finds it even with an intent that has no extras.
            // `FLAG_CANCEL_CURRENT` replaces the old one so the new extras are delivered.
            PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pintent); //cancel previous reminder
            // `RTC_WAKEUP` takes wall-clock milliseconds, the unit `time_start` is stored in, and
            // wakes the device when it fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, c.getLong(c.getColumnIndex("time_start")), pintent);

        } else {
            // No reminder is left: the alarm armed for the last one is cancelled.
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(
                    PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class), 0));
        }
        // The list refresh below runs after either branch, so the list also updates when the last
        // reminder is deleted.
        c.close();
        //refresh reminders list
        context.sendBroadcast(new Intent(LazyIPTVConstants.BROADCAST_REMINDERS_REFRESH));
    }

    //Add Reminder
    public static void setReminder(Context context, String BaseIDChannel, String Channel, String Program, long TimeStart, long TimeEnd) {
        // Only future start times are accepted. For example, with the clock at 1000 ms a start of
        // 900 shows the toast and nothing is saved.
        if (System.currentTimeMillis() < TimeStart) {
            Reminder rem = new Reminder(BaseIDChannel, Channel, Program, TimeStart, TimeEnd);
            rem.save();
            // Reschedules after the insert, so a new reminder earlier than the current alarm takes
            // it over.
            restartReminder(LazyIPTVApplication.getInstance().getApplicationContext());
        } else
            Utils.ShowToast(R.string.reminder_notpossible, context);
    }

    //Delete Reminder
    public static void removeReminder(long id) {
        SQLiteDatabase db = LazyIPTVApplication.getInstance().GetDBHelperData().database;
        // Deleting an id with no row is harmless here; the alarm is still re-armed for whatever is
        // now earliest.
        db.execSQL("DELETE FROM reminders WHERE _id="+id);
        //restart nearest reminder
        restartReminder(LazyIPTVApplication.getInstance().getApplicationContext());

    }
}
