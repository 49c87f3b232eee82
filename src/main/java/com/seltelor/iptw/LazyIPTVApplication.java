/*
 * Application singleton that lazily creates database helpers and settings and caches them in
 * static fields. It sets up a Picasso instance whose downloader reads the cache first and adds a
 * Referer header. It also holds shared helpers for showing channel logos and current programme
 * info. Logos resolve in this order: a bundled drawable named by the channel base, then a local
 * file or remote URL, then a URL stored in the channel database, and finally a coloured
 * first-letter tile. runOnStart records the launch time, refreshes the channel database when the
 * app version changes, checks the default programme source and queues checks for stale wizards.
 */
package com.seltelor.iptw;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class LazyIPTVApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before then.
     */
    private static LazyIPTVApplication me;
    private static DBHelperEPG dbHelperTVProgram;
    private static DBHelperChannels dbHelperChannels;
    private static DBHelperData dbHelperData;
    private static Settings settings;
    private static DBHelperWizard dbHelperWizard;
    public static final String PROVIDER_NAME = "com.seltelor.donate.authorization";

    public static LazyIPTVApplication getInstance() {
        return me;
    }

    /**
     * Looks up a drawable resource whose name is the request string. It returns null when
     * getIdentifier gives 0 or the lookup throws.
     */
    public static Drawable getInternalLogo(Context context, String request){
        try {
            int tvResId = context.getResources().getIdentifier(request,
                    "drawable", context.getPackageName());
            if (tvResId > 0)
                return context.getResources().getDrawable(tvResId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Main app life cycle

    @Override
    public void onCreate() {
        super.onCreate();
        me = this;
        try {
            // Creates the channels helper only to run checkDataBase, then clears the cached
            // instance so the next GetDBHelperChannels call builds a fresh helper.
            GetDBHelperChannels().checkDataBase();
            dbHelperChannels = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Must run before any Picasso.with call, because the singleton can be set only once and
        // only before Picasso is first used.
        initPicasso();

    }

    /**
     * Downloader that tries the disk cache alone first and goes to the network only on a miss. It
     * also adds a Referer header to every request.
     */
    private static class HeadersOkHttpDownloader extends OkHttpDownloader {

        public HeadersOkHttpDownloader(Context context, long size) {
            super(context, size);
            getClient().interceptors().add(new Interceptor() {
                @Override
                public com.squareup.okhttp.Response intercept(Interceptor.Chain chain) throws IOException {

                    Request request = chain.request();

                    // The Referer is the request URL cut at its last slash, e.g. a/b/c.png gives
                    // a/b; a URL with no slash gives an empty Referer.
                    String referer = getReferer(request.urlString());

                    request = request.newBuilder().addHeader("Referer", referer).build();

                    return chain.proceed(request);
                }
            });
        }

        private String getReferer(String urlString) {
            String referer = "";
            int pos = urlString.lastIndexOf('/');
            if (pos > -1){
                String tmp = urlString.substring(0, pos);

                referer = urlString.substring(0, pos);
            }
            return referer;
        }

        @Override
        public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {

            Downloader.Response response = null;

            // The OFFLINE bit forms a NetworkPolicy mask that forbids network access, so this call
            // can only succeed from the cache; any exception is swallowed and treated as a miss.
            try {
                // Проверим только кеш
                response = super.load(uri, 1 << NetworkPolicy.OFFLINE.ordinal());
            } catch (Exception e) {

            }

            // A failed read or a content length of zero or less falls back to a normal load under
            // the caller's policy.
            if (response == null || response.getContentLength() <= 0) {
                return super.load(uri, networkPolicy);
            } else {
                return response;
            }
        }
    }

    private void initPicasso() {
        Picasso.Builder builder = new Picasso.Builder(this);
        // Disk cache size is 1024 * 1024 * 15 = 15,728,640 bytes.
        builder.downloader(new HeadersOkHttpDownloader(this, 1024 * 1024 * 15));
        Picasso.setSingletonInstance(builder.build());
    }



    /**
     * Each getter creates its object on first use and keeps it in a static field until that field
     * is cleared.
     */
    public DBHelperChannels GetDBHelperChannels(){
        if (dbHelperChannels == null) {
            dbHelperChannels = new DBHelperChannels(this);
        }
        return dbHelperChannels;
    }

    public DBHelperData GetDBHelperData(){
        if (dbHelperData == null) {
            dbHelperData = new DBHelperData(this);
        }
        return dbHelperData;
    }

    public DBHelperEPG GetDBHelperTVProgram(){
        if (dbHelperTVProgram == null) {
            dbHelperTVProgram = new DBHelperEPG(this);
        }
        return dbHelperTVProgram;
    }
    
    /**
     * RestartApp does not clear the wizard helper, so it stays for the life of the process.
     */
    public DBHelperWizard GetDBHelperWizard(){
        if (dbHelperWizard == null) {
            dbHelperWizard = new DBHelperWizard(this);
        }
        return dbHelperWizard;
    }

    public Settings GetSettings(){
        if (settings == null) {
            settings = new Settings(this);
        }
        return settings;
    }

    /**
     * Clears the channels, programme and data helpers and the settings, so the next getter calls
     * build new ones.
     */
    public void RestartApp(){
        dbHelperChannels = null;
        dbHelperTVProgram = null;
        dbHelperData = null;
        settings = null;
    }

    /**
     * Shows the upper-cased first character on a colour pair picked from the theme tables. A null
     * name shows "?" with colour 0. An empty name shows no letter, and because charAt then throws,
     * it also uses colour 0.
     */
    public void ShowFirstletterTVProgram(TextView text, ImageView logo, String name) {

        text.setVisibility(View.VISIBLE);

        String firstchar = "?";
        try {
            firstchar = name.substring(0, Math.min(1, name.length())).toUpperCase();
        } catch (Exception ignored) {
        }

        text.setText(firstchar);

        int colorselector = 0;
        try {
            char mychar = firstchar.charAt(0);
            // Keeps the low three bits of the character's low byte, so the index is 0 to 7; e.g.
            // 'A' (65) gives 1.
            colorselector = charToIndexColor(mychar);
        } catch (Exception ignored) {
        }

        // The theme index selects the row of both colour tables.
        int idTheme = getInstance().GetSettings().Theme;

        text.setBackgroundColor(LazyIPTVConstants.colors_background_thumbs[idTheme][colorselector]);
        text.setTextColor(LazyIPTVConstants.colors_char_thumbs[idTheme][colorselector]);

    }
    
    public void ShowLogo(TextView text, ImageView logo, String name, String channelBase, String channelIcon) {
        // Clears the previous image and hides the letter tile so that neither remains from an
        // earlier call.
        logo.setImageDrawable(null);
        text.setVisibility(View.GONE);

        Drawable resLogo = getInternalLogo(logo.getContext(), channelBase);

        if (resLogo == null) {
            // Icons starting with "http" go to ShowLogoFromDB. Any other icon is treated as a
            // local file path and falls back to ShowLogoFromDB when the file is missing.
            if (channelIcon.startsWith("http"))
                ShowLogoFromDB(text, logo, name, channelBase, channelIcon);
            else {
                File file = new File(channelIcon);
                if (file.exists())
                    Picasso
                            .with(logo.getContext())
                            .load(Uri.fromFile(file))
                            .resizeDimen(R.dimen.thumbSize, R.dimen.thumbSize)
                            .centerInside()
                            .into(logo);
                else
                    ShowLogoFromDB(text, logo, name, channelBase, channelIcon);
            }
        } else logo.setImageDrawable(resLogo);
    }

    public void ShowLogoFromDB(TextView text, ImageView logo, String name, String channelBase, String channelIcon) {


        String logoUrl = channelIcon;

        // A non-empty base replaces the given icon with the logo URL stored for that base; an
        // empty URL then shows the letter tile.
        if (!channelBase.equals("")) {
            logoUrl = GetDBHelperChannels().getChannelLogoByBaseID(channelBase);
        }

        if (TextUtils.isEmpty(logoUrl)) {
            ShowFirstletterTVProgram(text, logo, name);
        } else {
            Picasso
                    .with(logo.getContext())
                    .load(logoUrl)
                    .resizeDimen(R.dimen.thumbSize, R.dimen.thumbSize)
                    .centerInside()
                    .placeholder(R.drawable.logo_placeholder)
                    .into(logo);
        }

    }



    public void ShowTVProgram(TextView name, TextView alert, MultiProgress progress, TextView text, ImageView logo, final String base, final long idSource, final String channelName, String title, String icon, final int shiftChannel, boolean showDetal) {

        name.setText(title);
        ShowLogo(text, logo, channelName, base, icon);

        // Reads the static field directly, so GetDBHelperTVProgram must have run before this call,
        // as runOnStart does. The lookup is for the programme airing now on this source and base,
        // with the channel shift passed through.
        DBHelperEPG.TVProgramItem item = dbHelperTVProgram.GetProgramItemByBase(System.currentTimeMillis(), idSource, base, shiftChannel);

        // With a current programme, the title stays on one line beside the time and progress;
        // without one, the title may use two lines.
        if (item != null){

            Utils.setTextAndVisibility(alert, item.getTimeTitle());

            progress.setVisibility(View.VISIBLE);
            progress.SetProgress(item.getCurrentProgress());

            name.setSingleLine(true);
        }
        else{
            alert.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            name.setSingleLine(false);
            name.setMaxLines(2);


        }

        // When showDetal is false, the logo's click and focus state is left as an earlier call set
        // it.
        if (showDetal) {
            if (item != null) {

                logo.setFocusable(true);
                logo.setFocusableInTouchMode(true);
                // Clicking the logo opens the programme guide for this channel's id, source and
                // shift.
                logo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Context ctx = v.getContext();

                        Intent intent = new Intent(ctx, ActivityEPGChannel.class);
                        intent.putExtra("id_source", idSource);
                        intent.putExtra("id_channel", dbHelperTVProgram.GetIDChannel(idSource, base));
                        intent.putExtra("shift", shiftChannel);
                        ctx.startActivity(intent);

                    }
                });
                logo.setClickable(true);
            } else {

                logo.setFocusable(false);
                logo.setFocusableInTouchMode(false);
                logo.setOnClickListener(null);
                logo.setClickable(false);
            }

        }
        logo.setVisibility(View.VISIBLE);

    }

    public void ShowTVProgram(Long idSourceTVProgram, String idChannel, int shiftChannel) {
        Intent intent = new Intent(this.getApplicationContext(), ActivityEPGChannel.class);
        intent.putExtra("id_source", idSourceTVProgram);
        intent.putExtra("id_channel", idChannel);
        intent.putExtra("shift", shiftChannel);
        // Needed because startActivity is called on the application context, which has no task of
        // its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void ShowTVProgramByBase(Long idSourceTVProgram, String base, int shiftChannel) {
        // Resolves the channel id from the programme source and base, then opens the guide.
        String idChannel = GetDBHelperTVProgram().GetIDChannel(
                idSourceTVProgram,
                base);

        ShowTVProgram(idSourceTVProgram, idChannel, shiftChannel);
    }

    public int charToIndexColor(char c) {
        byte b = (byte) c;
        byte r = (byte) (7 & b);
        return r;
    }

    /**
     * Tri-state cache: -1 means unchecked, 0 means not confirmed and 1 means confirmed.
     */
    int flagAdFree = -1;
    public boolean isAdFree(boolean forceCheck){

        // A forced check resets the cache so the provider is queried again.
        if (forceCheck) flagAdFree = -1;

        if (flagAdFree == -1){

            try {
                // Set to 0 first so that any failure below leaves the result false.
                flagAdFree = 0;

                String providerRequest = UtilsCrypt.getProviderRequest();
                // The request value goes in the URI path. The provider's first column must then
                // equal the key derived locally from the same request.
                Uri file = Uri.parse("content://" + PROVIDER_NAME + "/key/" + providerRequest);

                Cursor cursor = getContentResolver().query(file, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        if (cursor.getString(0).equals(UtilsCrypt.getProviderKey(this, providerRequest))) {
                            flagAdFree = 1;
                        }

                    cursor.close();
                }

            } catch (Exception w) {
                flagAdFree = 0;
                w.printStackTrace();
            }

        }

        return flagAdFree > 0;
    }


    public void runOnStart(final Context context) {

        GetDBHelperTVProgram();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // Previous launch time, read before it is overwritten below; 0 on the first run.
        long lastRun = settings.getLong("set_lastrun", 0);

		String curVersionName = Utils.getCurrentVersion(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("set_lastrun", System.currentTimeMillis());

        String lastV = GetSettings().LastVersion;

        // A version change stores the new version, re-reads the settings and recopies the channel
        // database. Otherwise the rating check runs.
        if (!lastV.equals(curVersionName)) {

            editor.putString("last_ver", curVersionName);
            GetSettings().ReadSetting();

            try {

                GetDBHelperChannels().copyDataBase();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else Rater.CheckRate(context);

        // commit writes synchronously, so the last-run time and version are stored before the
        // checks below.
        editor.commit();

		GetDBHelperTVProgram().checkTVProgramSource(GetDBHelperTVProgram().GetDefaultIDTVProgramSource());

        // Only wizards not already flagged as needing an update are checked.
        Cursor cursor = getInstance().GetDBHelperWizard().database.rawQuery("SELECT _id, lastupdate FROM wizard_source WHERE needupdate=0", null);
        cursor.moveToFirst();

        // check wizards not updated for more than 12 hours
        while (!cursor.isAfterLast()) {

            // Age is measured from the previous launch, not from now. E.g. with lastRun 100,000,
            // lastupdate 40,000 and a limit of 50,000, a check is queued because 60,000 exceeds
            // the limit. On a first run lastRun is 0, so no wizard with a non-negative lastupdate
            // is queued while the limit is positive.
            if (lastRun -  cursor.getLong(1) > LazyIPTVConstants.CHECK_WIZARD_AFTER){
                WizardCheckService.checkWizard(context, cursor.getLong(0));
            }

            cursor.moveToNext();
        }
        cursor.close();

    }

}
