/*
 * Handles the alarm broadcast for a due reminder. It reads the reminder's fields from the intent,
 * deletes the row (which also arms the next reminder), and posts a notification at once. If the
 * channel has a logo link, it then loads the image with Picasso and posts the notification again
 * under the same id with the logo as the large icon. Tapping the notification opens
 * `ActivityFindChannel` for that channel.
 */
package com.seltelor.iptw;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.support.v4.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Static, so one formatter is shared by every receiver instance; it prints times such as
     * "20:05".
     */
    static java.text.SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The row id is narrowed to int because it serves as both the notification id and the
        // pending-intent request code.
        final int id = (int)intent.getLongExtra("id", 0);
        final String baseidchannel = intent.getStringExtra("baseidchannel");
        final Long timestart = intent.getLongExtra("timestart", 0);
        final Long timeend = intent.getLongExtra("timeend", 0);
        final String channel = intent.getStringExtra("channel");
        // Builds the text line, for example "20:00-21:00 News" for a start of 20:00, an end of
        // 21:00 and the program "News".
        final String program = dateFormatter.format(new Date(timestart))+"-"+dateFormatter.format(new Date(timeend))+" "+intent.getStringExtra("program");

        // Removed before notifying, so the alarm is already re-armed for the next reminder even if
        // loading the logo fails.
        Reminder.removeReminder(id);

        // Shown first without a bitmap so the user is notified without waiting for the image
        // download.
        showNotification(context, id, baseidchannel, channel, program, timestart, null);

        if (!baseidchannel.equals("")) {
            String LogoLink = LazyIPTVApplication.getInstance().GetDBHelperChannels().getChannelLogoByBaseID(baseidchannel);
            if (!TextUtils.isEmpty(LogoLink))
                Picasso.with(context)
                .load(LogoLink)
                .resizeDimen(R.dimen.thumbSize,R.dimen.thumbSize)
                .centerInside()
                .into(new Target() {
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {}
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Reusing the same id makes the manager replace the first notification
                        // instead of adding a second one.
                        showNotification(context, id, baseidchannel, channel, program, timestart, bitmap);
                    }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}

                });
        }
    }

    public void showNotification(Context context, int id,  String baseidchannel, String channel, String Program, long timestart, Bitmap bitmap) {
        //create intent
        Intent intent = new Intent(context.getApplicationContext(), ActivityFindChannel.class);
        // An empty base id is not passed on, so the activity receives only the channel alias.
        if (!baseidchannel.equals(""))
            intent.putExtra("baseidchannel", baseidchannel);
        //get channel alias
        intent.putExtra("channel", LazyIPTVApplication.getInstance().GetDBHelperChannels().getChannelAlias(channel));

        // Using the reminder id as the request code keeps each notification's tap intent separate,
        // so one reminder's channel extras do not overwrite another's.
        PendingIntent pintent = PendingIntent.getActivity(context, id, intent, 0 );

        NotificationCompat.Builder build = new NotificationCompat.Builder(context)
                .setContentTitle(channel)
                .setContentText(Program)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker("LazyIPTV")
                .setContentIntent(pintent)
                .setWhen(timestart);

        if (bitmap != null) {
            build.setLargeIcon(bitmap);
        }

        Notification notification = build.build();

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Vibration, sound and auto-cancel are added to the built notification's fields directly.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        manager.notify(id, notification);
    }


}
