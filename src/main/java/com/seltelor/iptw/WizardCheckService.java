/*
 * Checks one wizard source for changes in the background. checkWizard starts the service with the
 * source's row id. The handler reads the source's url, stored last-modified text and name, then
 * sends an asynchronous HEAD request with OkHttp. When the server answers successfully with a
 * Last-Modified value that differs from the stored one, the row gets the new value and
 * needupdate=1, and a notification offers to open that source's detail screen.
 */
package com.seltelor.iptw;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class WizardCheckService extends IntentService {

    public WizardCheckService() {
        super("lazyiptvcheckwizard");
    }

    public static void checkWizard(Context context, long idSource) {
        context.startService(new Intent(context, WizardCheckService.class).putExtra("id", idSource));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent.hasExtra("id")) {
            // A missing extra reads as 0, and the check below skips 0 and negative ids.
            final Long id = intent.getLongExtra("id", 0);
            if(id>0) {
                /* Получаем url источника по его ID */
                final DBHelperWizard dbHelperWizard = LazyIPTVApplication.getInstance().GetDBHelperWizard();
                // The cursor is closed on both branches before any network work starts.
                Cursor cursor = dbHelperWizard.database.rawQuery("SELECT url, lastmodifed, name FROM wizard_source WHERE _id=" + id, null);

                /* Начинаем обработку */
                if (cursor.moveToFirst()) {
                    final String url = cursor.getString(0);
                    final String lastmodifed = cursor.getString(1);
                    final String fname = cursor.getString(2);
                    /* Закрываем курсор */
                    cursor.close();

                    /* Новый клиент */
                    try {
                        OkHttpClient client = new OkHttpClient();
                        // The same CONNECTION_TIMEOUT constant, in milliseconds, limits both
                        // connecting and reading.
                        client.setConnectTimeout(LazyIPTVConstants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
                        client.setReadTimeout(LazyIPTVConstants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
                        Request request = new Request.Builder()
                                .url(url)
                                .head()
                                .build();

                        // enqueue returns at once and the callback runs later on an OkHttp thread,
                        // so onHandleIntent can finish before the response arrives. Network
                        // failures are ignored without any notice.
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Request request, IOException e) {

                            }

                            @Override
                            public void onResponse(Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    /* Если не было ошибки получения заголовка, значит источник пока еще существует */

                                    String newLastModife = response.headers().get("last-modified");
                                    /* Если дата изменения источника оказалась другой */
                                    if( !TextUtils.isEmpty( newLastModife ) ) {
                                        // This is a plain text comparison, so any difference in
                                        // the header string counts as a change.
                                        if(!lastmodifed.equals(newLastModife)) {
                                            // The new date is passed as a bind argument, while the
                                            // id is joined into the SQL text.
                                            dbHelperWizard.database.execSQL("UPDATE wizard_source SET lastmodifed=?, needupdate=1 WHERE _id=" + String.valueOf(id), new Object[]{newLastModife});
                                            showNotification(getApplicationContext(), id, fname);
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    cursor.close();
                }
            }
        }
    }

    public void showNotification(Context ctx, Long id_source, String fname){
        Intent intent;
        PendingIntent pIntent;
        intent = new Intent(ctx.getApplicationContext(), ActivityWizardDetal.class);
        intent.putExtra("id_source", id_source);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a tap opens the most recently reported source.
        pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n  = new NotificationCompat.Builder(ctx)
                .setContentTitle(ctx.getResources().getString(R.string.wizard_notif_title))
                .setContentText(ctx.getResources().getString(R.string.wizard_notif_text) + " " + fname)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker("LazyIPTV")
                .setContentIntent(pIntent)
                .setWhen(System.currentTimeMillis())
                .build();

        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Sound and vibration come from the device defaults. FLAG_AUTO_CANCEL removes the
        // notification when it is tapped.
        n.defaults |= Notification.DEFAULT_VIBRATE;
        n.defaults |= Notification.DEFAULT_SOUND;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // Every call uses notification id 0, so a newer notice replaces the previous one instead
        // of adding another.
        notificationManager.notify(0, n);
    }
}
