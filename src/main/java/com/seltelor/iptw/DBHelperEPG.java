/*
 * Keeps the TV guide data in SQLite in three tables: guide sources, each source's channels, and
 * programme entries keyed by source and channel. The constructor opens a writable database at once
 * and stores it in the public database field, which every query method shares. A lookup usually
 * maps a base channel id to the source's own channel id with GetIDChannel, then finds the
 * programme airing at a given moment with GetProgramItem, shifting times by the source's hour
 * offset. While the DBLock flag is set, most methods skip database work and return their starting
 * value. Source upkeep restores a default source after a deletion and calls
 * EPGServiceDownload.StartDownload for active sources whose time_end has passed.
 */
package com.seltelor.iptw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBHelperEPG extends SQLiteOpenHelper implements BaseColumns {

    /**
     * When true, most methods skip all database work and return their starting value: false, null,
     * -1, "" or the not_define string. GetShiftTVProgram, DeleteProgram, InsertProgramm and
     * InsertChannel do not check it.
     */
    private boolean DBLock;

    public static final String DB_NAME = "tvprogram.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when an existing database has a lower version than this
     * one.
     */
    public static final int DB_VERSION = 5;

    // Name Tables for EPG
    public static final String TABLE_TVPROGRAMM_SOURCE = "tvprogram_source";
    public static final String TABLE_TVPROGRAMM_PROGRAMM = "tvprogram_program";
    public static final String TABLE_TVPROGRAMM_CHANNELS = "tvprogram_channels";

    // Name column of table TVPROGRAM -> TVPROGRAMMSOURCE
    public static final String TABLE_TVPROGRAMM_NAME = "name";
    public static final String TABLE_TVPROGRAMM_URL = "url";
    public static final String TABLE_TVPROGRAMM_LASTUPDATE = "lastupdate";
    public static final String TABLE_TVPROGRAMM_USEDEFAULT = "use_default";
    public static final String TABLE_TVPROGRAMM_TIMESTART = "time_start";
    public static final String TABLE_TVPROGRAMM_TIMEEND = "time_end";
    public static final String TABLE_TVPROGRAMM_ISACTIVE = "is_active";
    public static final String TABLE_TVPROGRAMM_SHIFT = "shift";
    public static final String TABLE_TVPROGRAMM_COMMENTS = "comments";

    // Name Columns of table TVPROGRAM -> TVPROGRAMMPROGRAM
    public static final String TABLE_TVPROGRAMM_PROGRAMM_IDSOURCE = "id_source";
    public static final String TABLE_TVPROGRAMM_PROGRAMM_IDCHANNEL = "id_channel";
    public static final String TABLE_TVPROGRAMM_PROGRAMM_TITLE = "title";
    public static final String TABLE_TVPROGRAMM_PROGRAMM_CATEGORY = "category";
    public static final String TABLE_TVPROGRAMM_PROGRAMM_DESCIPTION = "desc";
    public static final String TABLE_TVPROGRAMM_PROGRAMM_TIMESTART = "time_start";
    public static final String TABLE_TVPROGRAMM_PROGRAMM_TIMEEND = "time_end";

    // Name Columns of table TVPROGRAM -> TVPROGRAMMLISTCHENNELS
    public static final String TABLE_TVPROGRAMM_CHANNELS_IDSOURCE = "id_source";
    public static final String TABLE_TVPROGRAMM_CHANNELS_IDCHANNEL = "id_channel";
    public static final String TABLE_TVPROGRAMM_CHANNELS_NAME = "name";
    public static final String TABLE_TVPROGRAMM_CHANNELS_NAMELOW = "name_low";
    public static final String TABLE_TVPROGRAMM_CHANNELS_ICON = "icon";
    public static final String TABLE_TVPROGRAMM_CHANNELS_BASEIDCHANNEL = "base_id_channel";

    /**
     * Format placeholders in order: index name, table name, column list.
     */
    public static final String CREATE_INDEX = "CREATE INDEX %s ON %s (%s)";

    public Context ctx;
    /**
     * Opened once in the constructor and closed in close(). All query and update methods go
     * through this handle, not through fresh getWritableDatabase calls.
     */
    public SQLiteDatabase database = null;

    /**
     * One formatter shared by every TVProgramItem. It renders 24-hour hours and minutes in the
     * device's default time zone.
     */
    static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

    public DBHelperEPG(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        ctx = context;
        // Opening the database here runs onCreate or onUpgrade first, so the tables exist before
        // any other method is called.
        database = getWritableDatabase();
        DBLock = false;
    }

    @Override
    public synchronized void close() {
        // Closes the held handle before the helper's own, so later calls on database will fail.
        if (database != null) database.close();
        super.close();
    }

    /**
     * One programme entry as GetProgramItem returns it. time_start and time_end are epoch
     * milliseconds already shifted back into the caller's time base.
     */
    public class TVProgramItem {
        String title;
        String category;
        String desc;
        Long time_start;
        Long time_end;

        public TVProgramItem(String title, String category, String desc, Long time_start, Long time_end) {
            this.title = title;
            this.category = category;
            this.desc = desc;
            this.time_start = time_start;
            this.time_end = time_end;
        }

        /**
         * Returns the elapsed share of the programme as a whole percentage at the current clock.
         * For example, start 1000, end 5000 and now 2000 give 1000 / 4000 = 0.25, so 25. Before
         * the start the result is negative, and after the end it exceeds 100.
         */
        public int getCurrentProgress(){
            float res = 0;
            try {
                long current = System.currentTimeMillis();
                res = (float) (current - time_start);
                res = res / (time_end - time_start);
            } catch (Exception ex){
                ex.printStackTrace();
            }
            return (int) (res * 100);
        }

        public String getFormattedTime(Long time) {
            return timeFormatter.format(new Date(time));
        }

        public String getTimeTitle(){
            // Builds text like "20:00 - 21:30 News" from the shifted start and end times and the
            // title.
            return new StringBuffer(getFormattedTime(time_start)).append(" - ").append(getFormattedTime(time_end)).append(" ").append(title).toString();
        }
    }
    /**
     * Creates the source table, then the channel table with its two indexes, then the programme
     * table with its composite index. The indexes use plain CREATE INDEX without IF NOT EXISTS, so
     * this must run only on a database that lacks them, as onCreate guarantees.
     */
    public void createDB(SQLiteDatabase database) {

        // create tables tvprogram
        database.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT DEFAULT ''," + // 1 - name
                        "%s TEXT DEFAULT ''," + // 2 - url
                        "%s INTEGER DEFAULT 0," + // 3 - lastupdate
                        "%s INTEGER DEFAULT 0," + // 4 - use_default
                        "%s INTEGER DEFAULT 0," + // 5 - time_start
                        "%s INTEGER DEFAULT 0," + // 6 - time_end
                        "%s INTEGER DEFAULT 1," + // 7 - is_active
                        "%s INTEGER DEFAULT 0," + // 8 - shift
                        "%s TEXT DEFAULT ''" + // 9 - comments

                        ")",
                TABLE_TVPROGRAMM_SOURCE,
                TABLE_TVPROGRAMM_NAME,
                TABLE_TVPROGRAMM_URL,
                TABLE_TVPROGRAMM_LASTUPDATE,
                TABLE_TVPROGRAMM_USEDEFAULT,
                TABLE_TVPROGRAMM_TIMESTART,
                TABLE_TVPROGRAMM_TIMEEND,
                TABLE_TVPROGRAMM_ISACTIVE,
                TABLE_TVPROGRAMM_SHIFT,
                TABLE_TVPROGRAMM_COMMENTS));

        // Runs after the source table exists and before the channel and programme tables are
        // created.
        EPGHelper.presetEPG(database);

        database.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s INTEGER DEFAULT 0," + // 1 - id_source
                        "%s TEXT DEFAULT ''," + // 2 - id_channel
                        "%s TEXT DEFAULT ''," + // 3 - name
                        "%s TEXT DEFAULT ''," + // 4 - name_low
                        "%s TEXT DEFAULT ''," + // 5 - icon
                        "%s TEXT DEFAULT ''" + // 6 - base_id_channel

                        ")",
                TABLE_TVPROGRAMM_CHANNELS,
                TABLE_TVPROGRAMM_CHANNELS_IDSOURCE,
                TABLE_TVPROGRAMM_CHANNELS_IDCHANNEL,
                TABLE_TVPROGRAMM_CHANNELS_NAME,
                TABLE_TVPROGRAMM_CHANNELS_NAMELOW,
                TABLE_TVPROGRAMM_CHANNELS_ICON,
                TABLE_TVPROGRAMM_CHANNELS_BASEIDCHANNEL));

        // create index tables channels
        database.execSQL("CREATE INDEX idx_program_channel_1 ON " + TABLE_TVPROGRAMM_CHANNELS + "(base_id_channel, id_source)");
        // Index 1 serves base-id-to-channel lookups (GetIDChannel). Index 2 serves
        // source-plus-channel lookups (GetBaseIDChannel, GetChannelName).
        database.execSQL("CREATE INDEX idx_program_channel_2 ON " + TABLE_TVPROGRAMM_CHANNELS + "(id_source, id_channel)");

        database.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s INTEGER DEFAULT 0," + // 1 - id_source
                        "%s TEXT DEFAULT ''," + // 2 - id_channel
                        "%s TEXT DEFAULT ''," + // 3 - title
                        "%s TEXT DEFAULT ''," + // 4 - category
                        "%s TEXT DEFAULT ''," + // 5 - desc
                        "%s INTEGER DEFAULT 0," + // 6 - time_start
                        "%s INTEGER DEFAULT 0" + // 7 - time_end

                        ")",
                TABLE_TVPROGRAMM_PROGRAMM,
                TABLE_TVPROGRAMM_PROGRAMM_IDSOURCE,
                TABLE_TVPROGRAMM_PROGRAMM_IDCHANNEL,
                TABLE_TVPROGRAMM_PROGRAMM_TITLE,
                TABLE_TVPROGRAMM_PROGRAMM_CATEGORY,
                TABLE_TVPROGRAMM_PROGRAMM_DESCIPTION,
                TABLE_TVPROGRAMM_PROGRAMM_TIMESTART,
                TABLE_TVPROGRAMM_PROGRAMM_TIMEEND));

        // create index tables programms
        database.execSQL("CREATE INDEX idx_program_all ON " + TABLE_TVPROGRAMM_PROGRAMM + "(id_source, id_channel, time_start, time_end)");
    }

    /**
     * Called only when the database file is first created, from inside getWritableDatabase in the
     * constructor.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        createDB(database);
    }

    /**
     * Ignores oldVersion and newVersion and runs every step on every upgrade. Each step goes
     * through Utils.execSQLIgnoreException, so the sequence has to tolerate a schema where a step
     * was already applied, such as an existing shift column.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Utils.execSQLIgnoreException(db, "ALTER TABLE " + TABLE_TVPROGRAMM_SOURCE + " ADD " + TABLE_TVPROGRAMM_SHIFT + " INTEGER DEFAULT 0");
        // Marks sources whose URL matches the pattern with a shift of -1 hour. GetProgramItem then
        // reads their programme times one hour earlier.
        Utils.execSQLIgnoreException(db, "UPDATE " + TABLE_TVPROGRAMM_SOURCE + " SET " + TABLE_TVPROGRAMM_SHIFT + "=-1 WHERE "+ TABLE_TVPROGRAMM_URL +" like '%vipiko%'");
        // old indexes
        Utils.execSQLIgnoreException(db, "DROP INDEX IF EXISTS idx_channels_idsource");
        Utils.execSQLIgnoreException(db, "DROP INDEX IF EXISTS idx_channels_idchannel");
        Utils.execSQLIgnoreException(db, "DROP INDEX IF EXISTS idx_channels_name");
        Utils.execSQLIgnoreException(db, "DROP INDEX IF EXISTS idx_channels_namelow");
        Utils.execSQLIgnoreException(db, "DROP INDEX IF EXISTS idx_channels_baseidchannel");
        // new indexes
        Utils.execSQLIgnoreException(db, "CREATE INDEX idx_program_channel_1 ON " + TABLE_TVPROGRAMM_CHANNELS + "(base_id_channel, id_source)");
        Utils.execSQLIgnoreException(db, "CREATE INDEX idx_program_channel_2 ON " + TABLE_TVPROGRAMM_CHANNELS + "(id_source, id_channel)");

        // The comments column is added last. The index steps above do not depend on it.
        Utils.execSQLIgnoreException(db, "ALTER TABLE " + TABLE_TVPROGRAMM_SOURCE + " ADD " + TABLE_TVPROGRAMM_COMMENTS + " TEXT DEFAULT ''");

    }

    /**
     * True only when the row's is_active equals exactly 1. A missing row or a set lock gives
     * false.
     */
    public boolean isActiveTVProgramSource(long id) {
        boolean res = false;
        if (!DBLock) {
            Cursor cursor = database.rawQuery("SELECT " + TABLE_TVPROGRAMM_ISACTIVE + " FROM " + TABLE_TVPROGRAMM_SOURCE + " WHERE _id=" + id, null);
            if (cursor.moveToFirst()) res = (cursor.getLong(0) == 1);
            cursor.close();
        }
        return res;
    }

    /**
     * Returns the source's hour offset, or 0 when the source row is missing. Unlike its
     * neighbours, it queries even while DBLock is set.
     */
    public int GetShiftTVProgram(Long idProgramSource) {
        int res = 0;
        Cursor cursor = database.rawQuery("SELECT " + TABLE_TVPROGRAMM_SHIFT + " FROM " + TABLE_TVPROGRAMM_SOURCE + " WHERE _id=" + idProgramSource, null);
        if (cursor.moveToFirst()) try {
            res = cursor.getInt(0);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        cursor.close();
        return res;
    }

    /**
     * Converts the caller's time into the source's time base, finds the programme covering that
     * instant, then converts its times back. For example, shift -1 and extraShift 0 give dt = -1
     * and tP = -3600000. A selected 20:30 is then searched as 19:30, and a stored 19:00–20:00 row
     * is returned as 20:00–21:00.
     */
    public TVProgramItem GetProgramItem(Long mSelectedTime, Long mSelectedIDTVProgramSource, String IDChannel, int extraShift) {

        TVProgramItem res = null;
        if (!DBLock) {
            int dt = GetShiftTVProgram(mSelectedIDTVProgramSource) - extraShift;
            // 3600000 is milliseconds per hour. The product is computed in int before being
            // widened to long.
            long tP = 3600000 * dt;
            Long tS = mSelectedTime + tP;

            StringBuffer sql = new StringBuffer("SELECT ");
            sql.append(TABLE_TVPROGRAMM_PROGRAMM_TITLE);
            sql.append(",");
            sql.append(TABLE_TVPROGRAMM_PROGRAMM_CATEGORY);
            sql.append(",");
            sql.append(TABLE_TVPROGRAMM_PROGRAMM_DESCIPTION);
            sql.append(",");
            sql.append(TABLE_TVPROGRAMM_PROGRAMM_TIMESTART);
            sql.append(",");
            sql.append(TABLE_TVPROGRAMM_PROGRAMM_TIMEEND);
            sql.append(" FROM ");
            sql.append(TABLE_TVPROGRAMM_PROGRAMM);
            sql.append(" WHERE ");
            sql.append(TABLE_TVPROGRAMM_PROGRAMM_IDSOURCE);
            sql.append("=");
            sql.append(mSelectedIDTVProgramSource);
            sql.append(" AND ");
            sql.append(TABLE_TVPROGRAMM_PROGRAMM_IDCHANNEL);
            // Only the channel id is bound as a parameter. The source id and the shifted time are
            // appended as numbers.
            sql.append("=? and ");
            sql.append(TABLE_TVPROGRAMM_PROGRAMM_TIMESTART);
            sql.append("<=");
            sql.append(tS);
            sql.append(" and ");
            sql.append(TABLE_TVPROGRAMM_PROGRAMM_TIMEEND);
            sql.append(">=");
            sql.append(tS);
            sql.append(" ORDER BY ");
            sql.append(TABLE_TVPROGRAMM_PROGRAMM_TIMESTART);
            // Both bounds are inclusive, so at an exact boundary instant two rows can match.
            // Ordering by time_start then keeps the earlier programme.
            sql.append(" LIMIT 1");

            // String.valueOf turns a null IDChannel into the text "null", which then matches no
            // ordinary row.
            Cursor cursor = database.rawQuery(sql.toString(), new String[]{String.valueOf(IDChannel)});
            if (cursor.moveToFirst()) {
                res = new TVProgramItem(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getLong(3) - tP,
                        cursor.getLong(4) - tP
                );
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Maps a base channel id to this source's own channel id. Returns null when the base id is
     * empty, the lock is set or no row matches. If several rows match, the first one SQLite
     * returns wins. A null BaseIDChannel throws at the equals check.
     */
    public String GetIDChannel(long mSelectedIDTVProgramSource, String BaseIDChannel) {
        String res = null;
        if (!DBLock && !BaseIDChannel.equals("")) {
            StringBuffer sql = new StringBuffer("SELECT ");
            sql.append(TABLE_TVPROGRAMM_CHANNELS_IDCHANNEL);
            sql.append(" FROM ");
            sql.append(TABLE_TVPROGRAMM_CHANNELS);
            sql.append(" WHERE ");
            sql.append(TABLE_TVPROGRAMM_CHANNELS_BASEIDCHANNEL);
            sql.append("=? AND ");
            sql.append(TABLE_TVPROGRAMM_CHANNELS_IDSOURCE);
            sql.append("=");
            sql.append(mSelectedIDTVProgramSource);

            Cursor cursor = database.rawQuery(sql.toString(), new String[]{BaseIDChannel});
            if (cursor.moveToFirst()) {
                res = cursor.getString(0);
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Chains GetIDChannel and GetProgramItem. It returns null as soon as either step yields
     * nothing, so callers only need to handle a null result.
     */
    public TVProgramItem GetProgramItemByBase(Long mSelectedTime, Long mSelectedIDTVProgramSource, String BaseIDChannel, int extraShift){
        TVProgramItem res = null;
        if (!DBLock && !BaseIDChannel.equals("")) {
            String IDChannel = GetIDChannel(mSelectedIDTVProgramSource, BaseIDChannel);
            if (IDChannel != null) res = GetProgramItem(mSelectedTime, mSelectedIDTVProgramSource, IDChannel, extraShift);
        }
        return res;
    }

    /**
     * Reverse of GetIDChannel. Returns "" both when no row matches and when the stored
     * base_id_channel is the column default '', so callers cannot tell the two apart.
     */
    public String GetBaseIDChannel(long mSelectedIDTVProgramSource, String IDChannel) {
        String res = "";
        if (!DBLock) {
            StringBuffer sql = new StringBuffer("SELECT ");
            sql.append(TABLE_TVPROGRAMM_CHANNELS_BASEIDCHANNEL);
            sql.append(" FROM ");
            sql.append(TABLE_TVPROGRAMM_CHANNELS);
            sql.append(" WHERE ");
            sql.append(TABLE_TVPROGRAMM_CHANNELS_IDSOURCE);
            sql.append("=");
            sql.append(mSelectedIDTVProgramSource);
            sql.append(" AND ");
            sql.append(TABLE_TVPROGRAMM_CHANNELS_IDCHANNEL);
            sql.append("=?");

            Cursor cursor = database.rawQuery(sql.toString(), new String[]{String.valueOf(IDChannel)});
            if (cursor.moveToFirst()) {
                res = cursor.getString(0);
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Starts from the localized not_define string and replaces it only when the source row exists.
     */
    public String GetTVProgramSourceName(long mSelectedIDTVProgramSource) {
        String res = LazyIPTVApplication.getInstance().getString(R.string.not_define);
        if (!DBLock) {
            Cursor cursor = database.rawQuery("SELECT " + TABLE_TVPROGRAMM_NAME + " FROM " + TABLE_TVPROGRAMM_SOURCE + " WHERE _id=" + mSelectedIDTVProgramSource, null);
            if (cursor.moveToFirst()) res = cursor.getString(0);
            cursor.close();
        }
        return res;
    }

    /**
     * Same fallback as GetTVProgramSourceName, but keyed by source id and source-specific channel
     * id.
     */
    public String GetChannelName(long mSelectedIDTVProgramSource, String IDChannel) {
        String res = LazyIPTVApplication.getInstance().getApplicationContext().getString(R.string.not_define);
        if (!DBLock) {
            StringBuffer sql = new StringBuffer("SELECT ");
            sql.append(TABLE_TVPROGRAMM_CHANNELS_NAME);
            sql.append(" FROM ");
            sql.append(TABLE_TVPROGRAMM_CHANNELS);
            sql.append(" WHERE ");
            sql.append(TABLE_TVPROGRAMM_CHANNELS_IDSOURCE);
            sql.append("=");
            sql.append(mSelectedIDTVProgramSource);
            sql.append(" AND ");
            sql.append(TABLE_TVPROGRAMM_CHANNELS_IDCHANNEL);
            sql.append("=?");

            Cursor cursor = database.rawQuery(sql.toString(), new String[]{String.valueOf(IDChannel)});
            if (cursor.moveToFirst()) res = cursor.getString(0);
            cursor.close();
        }
        return res;
    }

    /**
     * Removes the source row, then its channels and programmes, then calls CheckDefaultSource, so
     * deleting the default source promotes another one.
     */
    public void DeleteProgramSource(long idSource) {
        if (!DBLock) {
            database.execSQL("DELETE FROM " + TABLE_TVPROGRAMM_SOURCE + " WHERE _id='" + idSource + "'");
            DeleteProgram(idSource);
            CheckDefaultSource();
        }
    }

    /**
     * Both deletes share one transaction. If either throws, the exception is printed and
     * endTransaction runs without setTransactionSuccessful, so both are rolled back together.
     */
    public void DeleteProgram(long idSource) {
        try {
            database.beginTransactionNonExclusive();
            database.execSQL("DELETE FROM " + TABLE_TVPROGRAMM_CHANNELS + " WHERE " + TABLE_TVPROGRAMM_CHANNELS_IDSOURCE + "=" + idSource);
            database.execSQL("DELETE FROM " + TABLE_TVPROGRAMM_PROGRAMM + " WHERE " + TABLE_TVPROGRAMM_PROGRAMM_IDSOURCE + "=" + idSource);
            database.setTransactionSuccessful();
        } catch (Exception ex){
            ex.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sets only four columns, so desc stays '' and time_start and time_end stay 0. GetProgramItem
     * matches such rows only at time 0.
     */
    public void InsertProgramm(long idSource, String IDChannel, String title, String category) {
        ContentValues cv = new ContentValues();
        cv.put(TABLE_TVPROGRAMM_PROGRAMM_IDSOURCE, idSource);
        cv.put(TABLE_TVPROGRAMM_PROGRAMM_IDCHANNEL, IDChannel);
        cv.put(TABLE_TVPROGRAMM_PROGRAMM_TITLE, title);
        cv.put(TABLE_TVPROGRAMM_PROGRAMM_CATEGORY, category);
        database.insert(TABLE_TVPROGRAMM_PROGRAMM, null, cv);
    }

    /**
     * name_low stores a lower-case copy of name, using the default locale. A null name throws
     * before the insert.
     */
    public void InsertChannel(long idSource, String IDChannel, String name, String icon){
        ContentValues cv = new ContentValues();
        cv.put(TABLE_TVPROGRAMM_CHANNELS_IDSOURCE, idSource);
        cv.put(TABLE_TVPROGRAMM_CHANNELS_IDCHANNEL, IDChannel);
        cv.put(TABLE_TVPROGRAMM_CHANNELS_NAME, name);
        cv.put(TABLE_TVPROGRAMM_CHANNELS_NAMELOW, name.toLowerCase());
        cv.put(TABLE_TVPROGRAMM_CHANNELS_ICON, icon);
        database.insert(TABLE_TVPROGRAMM_CHANNELS, null, cv);
    }

    /**
     * If no source is flagged as default, the first one by name becomes the default. An empty
     * table leaves things unchanged.
     */
    public void CheckDefaultSource() {
        if (!DBLock) {
            long id = GetDefaultIDTVProgramSource();
            if (id == -1) {
                Cursor cursor = database.rawQuery("SELECT _id FROM " + TABLE_TVPROGRAMM_SOURCE + " ORDER BY name LIMIT 1", null);
                if (cursor.moveToFirst()) SetDefaultSource(cursor.getLong(0));
                cursor.close();
            }
        }
    }

    /**
     * Returns -1 when no row has use_default = 1 or when the lock is set. If several rows are
     * flagged, the first one SQLite returns is used.
     */
    public long GetDefaultIDTVProgramSource() {
        long res = -1;
        if (!DBLock) {
            Cursor cursor = database.rawQuery("SELECT _id FROM " + TABLE_TVPROGRAMM_SOURCE + " WHERE " + TABLE_TVPROGRAMM_USEDEFAULT + "=1", null);
            if (cursor.moveToFirst()) res = cursor.getLong(0);
            cursor.close();
        }
        return res;
    }

    /**
     * Stores the flag as 1 or 0, the only values isActiveTVProgramSource and checkTVProgramSource
     * treat as active or inactive.
     */
    public void SetActiveSource(long id, boolean IsActive){
        if (!DBLock) {
            ContentValues cv = new ContentValues();
            cv.put(TABLE_TVPROGRAMM_ISACTIVE, IsActive ? 1 : 0);
            database.update(TABLE_TVPROGRAMM_SOURCE, cv,"_id=" + id, null);
        }
    }

    /**
     * Clears the flag on every row before setting it on one, which keeps a single default. An id
     * with no row leaves no default at all.
     */
    public void SetDefaultSource(long id){
        if (!DBLock) {
            database.execSQL("UPDATE " + TABLE_TVPROGRAMM_SOURCE + " SET " + TABLE_TVPROGRAMM_USEDEFAULT + "=0");
            database.execSQL("UPDATE " + TABLE_TVPROGRAMM_SOURCE + " SET " + TABLE_TVPROGRAMM_USEDEFAULT + "=1 WHERE _id=" + id);
        }
    }

    /**
     * The lock is a plain field, read and written without synchronization.
     */
    public boolean IsLocked() {
        return this.DBLock;
    }

    public void LockOn() {
        this.DBLock = true;
    }

    public void LockOff() {
        this.DBLock = false;
    }

    /**
     * Starts a download, with an empty second argument, for each active source whose time_end is
     * earlier than now. An empty result starts nothing.
     */
    public void checkTVProgramSource(){
        if (!DBLock) {
            long cur_time = System.currentTimeMillis();
            Cursor cursor = database.rawQuery("SELECT _id FROM " + TABLE_TVPROGRAMM_SOURCE + " WHERE " + TABLE_TVPROGRAMM_ISACTIVE + "=1 AND " + TABLE_TVPROGRAMM_TIMEEND + "<" + cur_time, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                EPGServiceDownload.StartDownload(cursor.getLong(0), "");
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Same test as the method above, but for one source. It also requires lastupdate to be
     * non-negative and more than LazyIPTVConstants.PAUSE_BEFORE_UPDATE milliseconds in the past. A
     * fresh row with lastupdate 0 passes the second test at once.
     */
    public void checkTVProgramSource(long id) {
        if (!DBLock) {
            long cur_time = System.currentTimeMillis();
            Cursor cursor = database.rawQuery("SELECT " + TABLE_TVPROGRAMM_LASTUPDATE + " FROM " + TABLE_TVPROGRAMM_SOURCE + " WHERE _id=" + id + " AND " + TABLE_TVPROGRAMM_ISACTIVE + "=1 AND " + TABLE_TVPROGRAMM_TIMEEND + "<" + cur_time, null);
            if (cursor.moveToFirst()) {
                long t = cursor.getLong(0);
                if((t >= 0) && (cur_time - t > LazyIPTVConstants.PAUSE_BEFORE_UPDATE)) EPGServiceDownload.StartDownload(id, "");
            }
            cursor.close();
        }
    }

    /**
     * Sets this helper's lock while VACUUM runs on the database held by GetDBHelperData, not on
     * this helper's own. The lock is released even if VACUUM throws.
     */
    public void PackDB() {
        try {
            LockOn();
            LazyIPTVApplication.getInstance().GetDBHelperData().database.execSQL("VACUUM");

        } catch (Exception ex) { ex.printStackTrace(); } finally { LockOff(); }
    }

}
