/*
 * Loads the user's preferences from the default shared preferences into fields and applies some of
 * them to a context: theme, preference-screen theme and locale. It also picks a video player
 * package from those installed, and stores and checks a parental-control password. The constructor
 * stores its context in a static field and reads every value at once. Static save methods write
 * preferences directly, so an existing instance sees those changes only after `ReadSetting` runs
 * again.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Settings {
    public static boolean trialMode = true;
    public static String MXPLAYER_PRO = "com.mxtech.videoplayer.pro";
    public static String MXPLAYER_AD = "com.mxtech.videoplayer.ad";

    public int PlaylistModeView;
    public int Theme;
    public int Font;
    public int VideoDefault;
    public String MXPlayerPackage;
    int ModeOnstart;
    boolean TvShort;
    boolean ChannelSwitcher;
    boolean ChannelSwitcherAutohide;
    boolean AutostartBoot;
    String Lang;

    boolean pcIsEnable;
    String pcPassword;
    boolean pcCurrent;

    /**
     * Static, so every instance shares the context passed to the most recent constructor;
     * `isPackageExisted` and `setCurrentParentalControl` use it.
     */
    static Context ctx;

    public String LastVersion;
    boolean ClickableLogo;

    public Settings(Context context) {
        ctx = context;
        ReadSetting();
    }

    public void ReadSetting() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        LastVersion = settings.getString("last_ver", "");

        // List preferences are stored as strings and parsed here; a stored value that is not an
        // integer makes `parseInt` throw.
        Theme = Integer.parseInt(settings.getString("set_theme", "1"));

        Font = Integer.parseInt(settings.getString("set_font", "2"));

        PlaylistModeView = Integer.parseInt(settings.getString("set_playlistmode", "1"));

        TvShort = settings.getBoolean("set_tvshort", false);

        Lang = settings.getString("set_locale", "default");

        ModeOnstart = Integer.parseInt(settings.getString("set_onstart", "1"));

        // Defaults to on below API 23 (M) and off on newer systems when the user has not set it.
        ChannelSwitcher = settings.getBoolean("set_channelswitcher", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        ChannelSwitcherAutohide = settings.getBoolean("set_channelswitcher_hide", true);

        ClickableLogo = settings.getBoolean("set_clicableicon", true);

        AutostartBoot = settings.getBoolean("set_autostart", false);

        pcIsEnable = settings.getBoolean("set_parentalcontorl_enable", false);
        pcPassword = settings.getString("set_parentalcontrol_pass", "");
        pcCurrent = settings.getBoolean("set_parentalcontrol_current", false);

        // Must run before `VideoDefault` is read, because its default depends on the result.
        MXPlayerPackage = GetMXPlayerPackage();

        // With no stored choice the default is "3" when one of the two player packages is
        // installed and "1" when none is.
        VideoDefault = Integer.parseInt(settings.getString("set_video_default", MXPlayerPackage.equals("") ? "1": "3"));

    }

    public String GetMXPlayerPackage() {
        // The first package name is checked first, so when both are installed it wins; an empty
        // string means neither is installed.
        return isPackageExisted(MXPLAYER_PRO)? MXPLAYER_PRO : isPackageExisted(MXPLAYER_AD)? MXPLAYER_AD: "";
    }

    public void SetCurrentTheme(Context context) {
        // A value outside 0–4 matches no case and leaves the context's current theme unchanged,
        // but the locale is still applied.
        switch (Theme) {
            case 0: context.setTheme(R.style.Theme_Green); break;
            case 1: context.setTheme(R.style.Theme_Green_Light); break;
            case 2: context.setTheme(R.style.Theme_BlueGray); break;
            case 3: context.setTheme(R.style.Theme_BlueGray_Light); break;
            case 4: context.setTheme(R.style.Theme_Brown); break;
        }
        SetLocale(context);
    }

    public void SetCurrentPreferenceTheme(Context context) {
        switch (Theme) {
            case 0: context.setTheme(R.style.Theme_Green_Preference); break;
            case 1: context.setTheme(R.style.Theme_Green_Light_Preference); break;
            case 2: context.setTheme(R.style.Theme_BlueGray_Preference); break;
            case 3: context.setTheme(R.style.Theme_BlueGray_Light_Preference); break;
            case 4: context.setTheme(R.style.Theme_Brown_Preference); break;
        }
        SetLocale(context);
    }

    public void SetLocale(Context context) {
        // "default" keeps the system locale. Any other code is set as the process default and
        // pushed into the application resources, so later resource lookups use it.
        if (!Lang.equals("default")) {
            Locale locale = new Locale(Lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getApplicationContext().getResources().updateConfiguration(config, null);
        }
    }

    //region parental control
    public static String decodePass(Context ctx, String pass) {
        // The entered text is XORed with a per-device key and then MD5-hashed. Only this hash is
        // stored and compared, so the same password gives a different stored value on another
        // device.
        return UtilsCrypt.MD5Hash(UtilsCrypt.CryptXOR(pass, UtilsCrypt.getKeyDevice(ctx)));
    }
    public boolean isEnableParentalControl() {
        return pcIsEnable;
    }
    public boolean hasSavedPassParentalControl() {
        // An empty stored value counts as no password saved.
        return !pcPassword.equals("");
    }

    /**
     * Both the enable flag and a saved password are needed for protection to count as complete.
     */
    public boolean isCompleteParentalControl() {
        return isEnableParentalControl() && hasSavedPassParentalControl();
    }

    public boolean isCurrentParentalControlDisable() {
        return pcCurrent;
    }
    /**
     * Updates the field and the stored preference together, so this instance and later reads
     * agree.
     */
    public void setCurrentParentalControl(boolean par) {
        pcCurrent = par;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("set_parentalcontrol_current", pcCurrent);
        editor.commit();
    }

    /**
     * Writes only the preference; `pcIsEnable` on existing instances keeps its old value until
     * `ReadSetting` reloads it.
     */
    public static void saveEnableParentalControl(Context ctx, boolean isEnable) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("set_parentalcontorl_enable", isEnable);
        editor.commit();
    }

    /**
     * Hashes the entered text the same way `savePassParentalControl` did and compares it with the
     * loaded hash.
     */
    public boolean checkPassParentalControl(Context ctx, String pass) {
        return pcPassword.equals(decodePass(ctx, pass));
    }

    public static void savePassParentalControl(Context ctx, String newPass) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        // The stored hash depends on the device key, so a password saved on one device does not
        // match on another.
        editor.putString("set_parentalcontrol_pass", decodePass(ctx, newPass));
        editor.commit();
    }
    //endregion

    //Check function for package
    public boolean isPackageExisted(String targetPackage) {
        // A package counts as installed when the package manager returns its info;
        // `NameNotFoundException` is the only case that returns false.
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
