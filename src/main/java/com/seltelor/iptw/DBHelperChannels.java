/*
 * Gives access to a prebuilt channels database shipped as an asset and matches free-form channel
 * names against it. checkDataBase must run before use: on first launch it creates the database
 * directory and copies the asset over the file, after which getDatabase opens and caches a
 * connection. The lookups normalise a name with prepareChannelname and then getChannelAlias or
 * getChannelBaseAlias, and query the basealias column and then the pipe-delimited aliases column
 * for a logo URL or channel id. They query through the application-wide instance from
 * LazyIPTVApplication, not through this object directly.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelperChannels extends SQLiteOpenHelper {

    static final String TABLE_CHANNELS = "channels";
    private static final String DATABASE_NAME = "channels.db";
    /**
     * onCreate and onUpgrade are empty because the schema and data come from the copied asset
     * file.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Cached connection; copyDataBase resets it to null so the next getDatabase reopens against
     * the copied file.
     */
    private SQLiteDatabase database = null;

    /**
     * Removed everywhere in the lowercased name by prepareChannelname, so both alias forms lose
     * these suffixes.
     */
    String[] dictionBase = new String[]{" tv", " тв", " тб", "-tv", "-тв",".tv"};
    /**
     * Applied one entry at a time through Utils.replateEnd in getChannelAlias only.
     */
    String[] dictionBaseEnd = new String[]{" european"," europe", " ru", " ua", " uk", " usa", " it", " fr", " de"};
    /**
     * Removed anywhere in the name, only for getChannelAlias, so the base alias keeps these words.
     */
    String[] dictionAdditional = new String[]{"network","networks","international","channel","digital","канал","моб. "};

    Context ctx;

    public DBHelperChannels( Context context ) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.ctx = context;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Проверяем существует ли база данных. Если нет, то создаем
    public void checkDataBase() throws IOException {
        if (!existsDB()) {
            // Opening once makes SQLite create the databases directory, which FileOutputStream
            // needs before the asset can be written there.
            this.getWritableDatabase(); // Создаем БД
            this.close(); // the copy replaces the file, so no connection stays open on it
            copyDataBase(); //копируем БД
        }
    }
    // Метод копирования базы данных
    public void copyDataBase() throws IOException {
        // Copies in 1 KB chunks until read returns no more bytes, overwriting any existing file at
        // the database path.
        InputStream myInput = ctx.getAssets().open("channels.db");
        String outFileName = ctx.getDatabasePath(DATABASE_NAME).getPath();
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
        database = null;
    }
    public boolean existsDB() {
        return ctx.getDatabasePath(DATABASE_NAME).exists();
    }
    /**
     * Opens lazily on first use and reuses the same connection afterwards.
     */
    public SQLiteDatabase getDatabase() {
        if (database == null) {
            database = getWritableDatabase();
        }
        return database;
    }

    /**
     * Exact id_channel match with a bound argument; returns null when no row exists.
     */
    public String getChannelLogoByBaseID(String BaseID) {
        String result = null;

        DBHelperChannels dbCh = LazyIPTVApplication.getInstance().GetDBHelperChannels();
        StringBuffer query = new StringBuffer("SELECT logo_url FROM channels WHERE id_channel=?");

        Cursor cursor = dbCh.getDatabase().rawQuery(query.toString(), new String[]{String.valueOf(BaseID)});
        if (cursor.moveToFirst()) result = cursor.getString(0);

        cursor.close();

        return result;
    }

    /**
     * Tries basealias equal to either normalised form, taking the lowest _id; otherwise searches
     * aliases for "|alias|", so only whole pipe-delimited entries match. Returns null when both
     * miss.
     */
    public String getChannelLogo(String ChName) {
        String result = null;

        DBHelperChannels dbCh = LazyIPTVApplication.getInstance().GetDBHelperChannels();
        String tmpAliasName = getChannelAlias(ChName);
        StringBuffer query = new StringBuffer("SELECT logo_url FROM channels WHERE basealias='");
        query.append(getChannelBaseAlias(ChName)).append("' OR basealias='");
        query.append(tmpAliasName).append("' ORDER BY _id LIMIT 1");
        Cursor cursorAlias = dbCh.getDatabase().rawQuery(query.toString(), null);
        if (cursorAlias.moveToFirst()) result = cursorAlias.getString(0);
        else {
            query = new StringBuffer("SELECT logo_url FROM channels WHERE aliases like '%|").append(tmpAliasName).append("|%' ORDER BY _id LIMIT 1");
            Cursor cursorAliases = dbCh.getDatabase().rawQuery(query.toString(), null);
            if (cursorAliases.moveToFirst()) result = cursorAliases.getString(0);
            cursorAliases.close();
        }

        cursorAlias.close();

        return result;
    }
    /**
     * Returns an empty string rather than null when the id is unknown.
     */
    public String getNameChannel(String idChannel){
        String result = "";

        DBHelperChannels dbCh = LazyIPTVApplication.getInstance().GetDBHelperChannels();
        StringBuffer query = new StringBuffer("SELECT name FROM channels WHERE id_channel=?");

        Cursor cursor = dbCh.getDatabase().rawQuery(query.toString(), new String[]{String.valueOf(idChannel)});
        if (cursor.moveToFirst()) result = cursor.getString(0);

        cursor.close();

        return result;
    }
    /**
     * The OR clause is added only when the two forms differ, and the aliases fallback runs only
     * for a non-empty alias, checking both forms; nothing found gives "".
     */
    public String getBaseIDChannel(String ChName) {
        String result = "";

        DBHelperChannels dbCh = LazyIPTVApplication.getInstance().GetDBHelperChannels();
        String tmpAliasName = getChannelAlias(ChName);
        String tmpBaseAliasName = getChannelBaseAlias(ChName);
        StringBuffer query = new StringBuffer("SELECT id_channel FROM channels WHERE basealias='").append(tmpBaseAliasName).append("'");
        if (!tmpBaseAliasName.equals(tmpAliasName)) {
            query.append(" OR basealias='").append(tmpAliasName).append("'");
        }
        query.append(" ORDER BY _id LIMIT 1");

        Cursor cursorAlias = dbCh.getDatabase().rawQuery(query.toString(), null);
        if (cursorAlias.moveToFirst()) result = cursorAlias.getString(0);
        else {
            if (!tmpAliasName.equals("")) {
                query = new StringBuffer("SELECT id_channel FROM channels WHERE aliases like '%|").append(tmpAliasName).append("|%' OR aliases like '%|");
                query.append(tmpBaseAliasName).append("|%' ORDER BY _id LIMIT 1");
                Cursor cursorAliases = dbCh.getDatabase().rawQuery(query.toString(), null);
                if (cursorAliases.moveToFirst()) result = cursorAliases.getString(0);
                cursorAliases.close();
            }
        }

        cursorAlias.close();

        return result;
    }

    /**
     * Stops at the first '(', '[' or '/', dropping bracketed tags, and keeps only letters, digits
     * and '+'; for "discovery  hd (ru)" the loop yields "discoveryhd".
     */
    public String getChannelAlias( String ChName ){
        StringBuffer tmpName = new StringBuffer();
        String name = prepareChannelname( ChName );

        name = removeDictionStr(name,dictionAdditional);
        name = removeEndDictionStr(name,dictionBaseEnd);

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c=='(' || c=='[' || c=='/') break;
            if ((Character.isLetter(c) || Character.isDigit(c)) || (c=='+')) {
                tmpName.append(c);
            }
        }

        return tmpName.toString();
    }
    /**
     * Same character filter with no word removal or truncation, so text inside brackets stays in
     * the result.
     */
    public String getChannelBaseAlias( String ChName ){
        StringBuffer tmpName = new StringBuffer();
        String name = prepareChannelname(ChName);

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((Character.isLetter(c) || Character.isDigit(c)) || (c=='+')) {
                tmpName.append(c);
            }
        }

        return tmpName.toString();
    }
    /**
     * Removes every occurrence of each entry in array order; a removal can join text into a new
     * match for a later entry.
     */
    public String removeDictionStr(String s, String[] dictionaStr) {
        String o = s;
        for (int i = 0; i < dictionaStr.length; i++) {
            o = o.replace(dictionaStr[i], "");
        }
        return o;
    }
    public String removeEndDictionStr(String s, String[] dictionaStr) {
        String o = s;
        for (int i = 0; i < dictionaStr.length; i++) {
            o = Utils.replateEnd(o, dictionaStr[i],"");
        }
        return o;
    }

    /**
     * Only the first '+' is examined: "tnt+2" loses "+2" and becomes "tnt", while "5+1" keeps it
     * because a digit precedes the '+'.
     */
    public String prepareChannelname(String ChName) {
        String res = ChName.toLowerCase();
        res = removeDictionStr(res, dictionBase);

        int num = res.indexOf('+');
        if (num>-1 && num+1<res.length() && num-1>-1 && !Character.isDigit(res.charAt(num-1)))  {
            char nextChar = res.charAt(num+1);
            if ( Character.isDigit(nextChar) ) res=res.replace("+"+nextChar,"");
        }

        return res;
    }
}
