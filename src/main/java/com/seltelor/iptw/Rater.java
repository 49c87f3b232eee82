package com.seltelor.iptw;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

public class Rater {

    //Вызов диалога начинается от этого значения
    private static final int DAYS_UNTIL_PROMPT = 2;

    //Проверка - есть ли указанное приложение в системе
    public static boolean CheckPackage(Context ctx, String aPackage)
    {
        // Returns false only when the package is not installed.
        PackageManager pm = ctx.getPackageManager();
        boolean check;
        try {
            pm.getApplicationInfo(aPackage, PackageManager.GET_META_DATA);
            check = true;
        } catch (PackageManager.NameNotFoundException e) {
            check = false;
        }
        return(check);
    }

    public static void CheckRate(Context ctx) {

        //время последнего запуска программы запишем в настройках
        //получим настройки
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        //если уже оценили приложение или уже показали диалог и выбрали "больше не спрашивать" - проверка не нужна
        if (prefs.getBoolean("set_rate_dialog", false)) return;

        //запишем время запуска
        SharedPreferences.Editor editor = prefs.edit();
        // The first call stores the current time. Later calls keep that value until "later" resets
        // it.
        Long launch_time = prefs.getLong("set_rate_lastlaunch", 0);
        if (launch_time == 0) {
            launch_time = System.currentTimeMillis();
            editor.putLong("set_rate_lastlaunch", launch_time);
        }
        editor.commit();

        //проверим дату последнего запуска. Если хотя бы DAYS_UNTIL_PROMPT дней - покажем диалог
        if (System.currentTimeMillis() >= launch_time + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
            showRateDialog(ctx);
        }

    }

    public static void GoRate(Context ctx) {
        //Зафиксируем в настройках, что оставили оценку, чтобы не спрашивал больше
        SetRateParamDialog(ctx, true);

        //проверим, установлен ли Google Play. Если да - откроем в нём, иначе откроем страницу в браузере
        if (CheckPackage(ctx, "com.android.vending")) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seltelor.iptw")));
        }
        else ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/index.php?showuser=0")));
    }
    private static void SetRateParamDate(Context ctx, Long aLong) {
        //Зафиксируем в настройках время запуска программы, чтобы проверять на этой выборке
        //получим настройки
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("set_rate_lastlaunch", aLong);
        editor.commit();
    }
    private static void SetRateParamDialog(Context ctx, boolean aBool) {
        //Зафиксируем в настройках, что диалог вызван, тогда больше не спрашиваем
        //получим настройки
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("set_rate_dialog", aBool);
        editor.commit();
    }

    public static void showRateDialog(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // The dialog cannot be cancelled, so the user must pick one of the three buttons. "Rate"
        // and "never" both stop future prompts for good. "Later" restarts the two-day wait.
        builder.setTitle(R.string.txt_rater_dialogtitle)
                .setCancelable(false)
                .setPositiveButton(R.string.txt_rater_button_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        GoRate(ctx);
                    }
                })

                .setNeutralButton(R.string.txt_rater_button_latter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        SetRateParamDate(ctx, System.currentTimeMillis());
                        di.dismiss();
                    }
                })
                .setNegativeButton(R.string.txt_rater_button_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        SetRateParamDialog(ctx, true);
                        di.dismiss();
                    }
                });
        builder.create().show();
    }
}
