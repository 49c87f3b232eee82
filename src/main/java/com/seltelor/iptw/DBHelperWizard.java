/*
 * Stores the wizard's catalogue in SQLite: sources identified by URL, plus playlist and EPG rows
 * linked to a source through id_source. The constructor opens a writable database into the public
 * database field, which every method uses directly, with no lock flag. The insert methods take
 * records from WizardDownloadService.WizardSAXParser and convert their text fields for update
 * hours, shift and the radio flag into integers. Deleting a source also removes its playlist and
 * EPG rows, while deleteWizardDetal removes only those child rows and keeps the source.
 */
package com.seltelor.iptw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DBHelperWizard extends SQLiteOpenHelper implements BaseColumns {

    public final static String DB_NAME         = "wizard.db";
    /**
     * onUpgrade is empty, so raising this number would leave existing tables as they are.
     */
    public final static int    DB_VERSION      = 1;

    // Name Tables for Wizard
    public final static String TABLE_WIZARDSOURCE   = "wizard_source";
    public final static String TABLE_WIZARDPLAYLISTS   = "wizard_playlists";
    public final static String TABLE_WIZARDEPG   = "wizard_epg";

    // Field for TABLE_WIZARDSOURCE
    public static final String TABLE_WIZARDSOURCE_VERSION       = "version";
    public static final String TABLE_WIZARDSOURCE_NAME          = "name";
    public static final String TABLE_WIZARDSOURCE_URL           = "url";
    public static final String TABLE_WIZARDSOURCE_COMMENT       = "comment";
    public static final String TABLE_WIZARDSOURCE_LASTUPDATE    = "lastupdate";
    public static final String TABLE_WIZARDSOURCE_LASTMODIFED   = "lastmodifed";
    public static final String TABLE_WIZARDSOURCE_NEEDUPDATE    = "needupdate";

    // Field for TABLE_WIZARDPLAYLISTS
    public static final String TABLE_WIZARDPLAYLISTS_IDSOURCE   = "id_source";
    public static final String TABLE_WIZARDPLAYLISTS_NAME       = "name";
    public static final String TABLE_WIZARDPLAYLISTS_URL        = "url";
    public static final String TABLE_WIZARDPLAYLISTS_DATEUPDATE = "date_update";
    public static final String TABLE_WIZARDPLAYLISTS_COMMENT    = "comment";
    public static final String TABLE_WIZARDPLAYLISTS_ISRADIO    = "is_radio";
    public static final String TABLE_WIZARDPLAYLISTS_SOURCE     = "source";
    public static final String TABLE_WIZARDPLAYLISTS_UPDATEHOURS= "update_hours";
    public static final String TABLE_WIZARDPLAYLISTS_GROUP      = "playlist_group";

    // Field for TABLE_WIZARDEPG
    public static final String TABLE_WIZARDEPG_IDSOURCE   = "id_source";
    public static final String TABLE_WIZARDEPG_NAME       = "name";
    public static final String TABLE_WIZARDEPG_URL        = "url";
    public static final String TABLE_WIZARDEPG_COMMENT    = "comment";
    public static final String TABLE_WIZARDEPG_SHIFT      = "shift";
    public static final String TABLE_WIZARDEPG_DATEUPDATE = "dateupdate";
    public static final String TABLE_WIZARDEPG_GROUP = "epg_group";

    public final static String CREATE_INDEX = "CREATE INDEX %s ON %s (%s)";

    public Context ctx;
    /**
     * Opened in the constructor, where onCreate runs if the file is new, and closed by close().
     */
    public SQLiteDatabase database = null;

    public DBHelperWizard(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        ctx = context;
        database = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        if (database != null) database.close();
        super.close();
    }

    /**
     * Creates the three tables with no indexes. Child rows point at wizard_source._id through
     * id_source, but nothing in the schema enforces that link.
     */
    public void createDB(SQLiteDatabase database) {
        // create tables Wizard
        database.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT DEFAULT ''," + // 1 - version
                        "%s TEXT DEFAULT ''," + // 2 - name
                        "%s TEXT DEFAULT ''," + // 3 - url
                        "%s TEXT DEFAULT ''," + // 4 - comment
                        "%s INTEGER DEFAULT 0," + // 5 - lastupdate
                        "%s TEXT DEFAULT ''," + // 6 - lastmodifed
                        "%s INTEGER DEFAULT 0" + // 7 - needupdate
                        ")",
                TABLE_WIZARDSOURCE,
                TABLE_WIZARDSOURCE_VERSION,
                TABLE_WIZARDSOURCE_NAME,
                TABLE_WIZARDSOURCE_URL,
                TABLE_WIZARDSOURCE_COMMENT,
                TABLE_WIZARDSOURCE_LASTUPDATE,
                TABLE_WIZARDSOURCE_LASTMODIFED,
                TABLE_WIZARDSOURCE_NEEDUPDATE));

        // Column order here differs from the constant order, putting is_radio before date_update.
        // Inserts use ContentValues by name, so the order does not affect them.
        database.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s INTEGER DEFAULT 0," + // 1 - id_source
                        "  %s TEXT DEFAULT ''," + // 2 - name
                        "%s TEXT DEFAULT ''," + // 3 - url
                        "%s INTEGER DEFAULT 0," + // 4 - is_radio
                        "  %s INTEGER DEFAULT 0," + // 5 - date_update
                        "%s TEXT DEFAULT ''," + // 6 - comment
                        "%s TEXT DEFAULT ''," + // 7 - source
                        "%s INTEGER DEFAULT 0,"+ // 8 - update_hours
                        "%s TEXT DEFAULT ''" + // 9 - playlist_group
                        ")",
                TABLE_WIZARDPLAYLISTS,
                TABLE_WIZARDPLAYLISTS_IDSOURCE,
                TABLE_WIZARDPLAYLISTS_NAME,
                TABLE_WIZARDPLAYLISTS_URL,
                TABLE_WIZARDPLAYLISTS_ISRADIO,
                TABLE_WIZARDPLAYLISTS_DATEUPDATE,
                TABLE_WIZARDPLAYLISTS_COMMENT,
                TABLE_WIZARDPLAYLISTS_SOURCE,
                TABLE_WIZARDPLAYLISTS_UPDATEHOURS,
                TABLE_WIZARDPLAYLISTS_GROUP));

        // dateupdate is declared INTEGER, while insertWizardEpg writes the record's mDate into it.
        database.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s INTEGER DEFAULT 0," + // 1 - id_source
                        "  %s TEXT DEFAULT ''," + // 2 - name
                        "%s TEXT DEFAULT ''," + // 3 - url
                        "%s TEXT DEFAULT ''," + // 4 - comment
                        "%s INTEGER DEFAULT 0," + // 5 - shift
                        "%s TEXT DEFAULT ''," + // 6 - epg_group
                        "%s INTEGER DEFAULT 0" + // 7 - dateupdate
                        ")",
                TABLE_WIZARDEPG,
                TABLE_WIZARDEPG_IDSOURCE,
                TABLE_WIZARDEPG_NAME,
                TABLE_WIZARDEPG_URL,
                TABLE_WIZARDEPG_COMMENT,
                TABLE_WIZARDEPG_SHIFT,
                TABLE_WIZARDEPG_GROUP,
                TABLE_WIZARDEPG_DATEUPDATE));
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createDB(database);
    }

    /**
     * Does nothing, so existing databases keep the schema from their first creation.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int i1) {

    }

    /**
     * Clears needupdate, stamps lastupdate with the current epoch milliseconds, and binds version,
     * name and comment as parameters, so quotes in them cannot break the statement.
     */
    public void updateWizardSourceDate(long id, String version, String name, String comment) {
        database.execSQL("UPDATE " + TABLE_WIZARDSOURCE + " SET " + TABLE_WIZARDSOURCE_NEEDUPDATE + "=0, " + TABLE_WIZARDSOURCE_LASTUPDATE + "=" + System.currentTimeMillis() + ","+ TABLE_WIZARDSOURCE_VERSION + "=?," + TABLE_WIZARDSOURCE_NAME + "=?," + TABLE_WIZARDSOURCE_COMMENT + "=? WHERE _id=" + id, new Object[]{version, name, comment});
    }

    /**
     * Removes every playlist and EPG row of the given source but keeps the source row itself.
     */
    public void deleteWizardDetal(long idProvider) {
        database.execSQL("DELETE FROM " + TABLE_WIZARDPLAYLISTS + " WHERE " + TABLE_WIZARDPLAYLISTS_IDSOURCE + "=" + idProvider);
        database.execSQL("DELETE FROM " + TABLE_WIZARDEPG + " WHERE " + TABLE_WIZARDEPG_IDSOURCE + "=" + idProvider);
    }

    /**
     * Deletes the source row first, then its child rows, as separate statements with no
     * transaction.
     */
    public void deleteWizard(long id) {
        database.execSQL("DELETE FROM " + TABLE_WIZARDSOURCE + " WHERE _id=" + id);
        deleteWizardDetal(id);
    }
    /**
     * Deletes a single playlist row by its own _id, not every row of a source.
     */
    public void deleteWizardSourceDetal(long id){
        database.execSQL("DELETE FROM " + TABLE_WIZARDPLAYLISTS + " WHERE _id='" + id + "'");
    }
    /**
     * Returns 0 when no source has this URL. Rows added by insertWizardSource get AUTOINCREMENT
     * ids from 1 upward, so 0 never names one of them.
     */
    public long getWizarSourceID(String url)
    {
        long res = 0;
        Cursor cursor = database.rawQuery("SELECT _id FROM " + TABLE_WIZARDSOURCE + " WHERE url=?", new String[]{String.valueOf(url)});
        if (cursor.moveToFirst()) res =  cursor.getLong(0);
        cursor.close();
        return res;
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. needupdate and lastmodifed
     * keep their column defaults, 0 and ''.
     */
    public long insertWizardSource(String version, String name, String url, String comment, long lastupdate) {
        ContentValues cv = new ContentValues();
        cv.put(TABLE_WIZARDSOURCE_VERSION, version);
        cv.put(TABLE_WIZARDSOURCE_NAME, name);
        cv.put(TABLE_WIZARDSOURCE_URL, url);
        cv.put(TABLE_WIZARDSOURCE_COMMENT, comment);
        cv.put(TABLE_WIZARDSOURCE_LASTUPDATE, lastupdate);
        return database.insert(TABLE_WIZARDSOURCE, null, cv);
    }

    public long insertWizardPlaylist(long idProvider, WizardDownloadService.WizardSAXParser.WizardPlaylistRecord wizarPlaylist) {
        ContentValues cv = new ContentValues();
        cv.put(TABLE_WIZARDPLAYLISTS_IDSOURCE, idProvider);
        cv.put(TABLE_WIZARDPLAYLISTS_NAME, wizarPlaylist.mName);
        cv.put(TABLE_WIZARDPLAYLISTS_URL, wizarPlaylist.mUrl);
        cv.put(TABLE_WIZARDPLAYLISTS_DATEUPDATE, wizarPlaylist.mDate);
        cv.put(TABLE_WIZARDPLAYLISTS_COMMENT, wizarPlaylist.mComment);
        cv.put(TABLE_WIZARDPLAYLISTS_SOURCE, wizarPlaylist.mSource);
        // Utils.getParceInt is given -1 for update hours here, against 0 for the EPG shift in
        // insertWizardEpg.
        cv.put(TABLE_WIZARDPLAYLISTS_UPDATEHOURS, Utils.getParceInt(wizarPlaylist.mUpdateHours,-1));
        cv.put(TABLE_WIZARDPLAYLISTS_GROUP, wizarPlaylist.mGroup);
        // Stores 1 only when mIsRadio equals "true" ignoring case; any other text gives 0. A null
        // mIsRadio throws before the insert.
        cv.put(TABLE_WIZARDPLAYLISTS_ISRADIO, wizarPlaylist.mIsRadio.toLowerCase().equals("true") ? 1 : 0);
        return database.insert(TABLE_WIZARDPLAYLISTS, null, cv);
    }

    /**
     * Returns the new row id, or -1 if the insert fails. The shift text is converted through
     * Utils.getParceInt with 0 as the second argument.
     */
    public long insertWizardEpg(long idProvider, WizardDownloadService.WizardSAXParser.WizardEpgRecord wizarEpg) {
        ContentValues cv = new ContentValues();
        cv.put(TABLE_WIZARDEPG_IDSOURCE, idProvider);
        cv.put(TABLE_WIZARDEPG_NAME, wizarEpg.mName);
        cv.put(TABLE_WIZARDEPG_URL, wizarEpg.mUrl);
        cv.put(TABLE_WIZARDEPG_COMMENT, wizarEpg.mComment);
        cv.put(TABLE_WIZARDEPG_SHIFT, Utils.getParceInt(wizarEpg.mShift,0));
        cv.put(TABLE_WIZARDEPG_DATEUPDATE, wizarEpg.mDate);
        cv.put(TABLE_WIZARDEPG_GROUP, wizarEpg.mGroup);
        return database.insert(TABLE_WIZARDEPG, null, cv);
    }

    /**
     * Returns the source's URL, or null when no row has this id.
     */
    public String getWizarUrl(long id) {
        String res = null;
        Cursor cursor = database.rawQuery("SELECT url FROM wizard_source WHERE _id="+id, null);
        if (cursor.moveToFirst()) res = cursor.getString(0);
        cursor.close();
        return res;
    }
}
