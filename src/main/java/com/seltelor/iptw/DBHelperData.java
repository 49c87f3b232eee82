/*
 * Keeps the app's SQLite schema for playlists, their channels and groups, bookmark folders,
 * viewing history, UDP proxies, TV MAC records, broadcast reminders and start-screen entries, and
 * wraps the single-row reads and writes the rest of the program makes against it. The constructor
 * opens one writable connection at once and keeps it in the public database field, which the query
 * and update methods use, and close releases it. A new file gets its tables, indexes, a trigger
 * and seeded start-screen rows from createDB, while an existing file with an older version runs
 * the statements in onUpgrade. Lookup methods return a fixed fallback (an empty string, -1, 0,
 * false or a string resource) when the row they look for is missing.
 */
package com.seltelor.iptw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * Implementing BaseColumns brings in the _ID constant used by AddHistory and DeleteFromHistory,
 * and every table created here declares a matching _id INTEGER PRIMARY KEY AUTOINCREMENT column.
 */
public class DBHelperData extends SQLiteOpenHelper implements BaseColumns {

    public static final String DB_NAME = "lazyiptv.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * file is opened; a new file goes through onCreate instead and is stamped with this version.
     */
    public static final int DB_VERSION = 7;

    /**
     * The placeholders are, in order, the index name, the table and the single indexed column;
     * createDB fills them with String.format.
     */
    public static final String CREATE_INDEX = "CREATE INDEX %s ON %s (%s)";

    /**
     * Calling getWritableDatabase here opens or creates the file immediately, so onCreate or
     * onUpgrade runs inside this constructor on the calling thread, and a file that cannot be
     * opened makes construction throw rather than a later query.
     */
    public DBHelperData(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.ctx = context;
        database = this.getWritableDatabase();
    }

    public Context ctx;
    /**
     * The connection every helper method works through; it is set once in the constructor and
     * closed in close, and nothing here opens it again afterwards.
     */
    public SQLiteDatabase database = null;

    // Плейлисты
    public static final String TABLE_PLAYLIST = "playlists";
    public static final String TABLE_PLAYLIST_NAME = "name"; // Имя
    public static final String TABLE_PLAYLIST_TYPE = "type";
    public static final String TABLE_PLAYLIST_URL = "url";
    public static final String TABLE_PLAYLIST_LASTUPDATE = "lastupdate"; // дата последнего обновления (в мс, для сравнения)
    public static final String TABLE_PLAYLIST_ALWAYSUPDATED = "always_updated"; // всегда обновлять по расписанию
    public static final String TABLE_PLAYLIST_INDRAWER = "in_drawer"; // отображать в меню
    public static final String TABLE_PLAYLIST_ISRADIO = "is_radio"; // радиостанции
    /**
     * needUpdate multiplies this by one hour in milliseconds; createDB and onUpgrade both give it
     * a default of 12.
     */
    public static final String TABLE_PLAYLIST_UPDATEHOURS = "update_hours"; // с каким интервалом обновлять плейлист
    public static final String TABLE_PLAYLIST_PARENTALCONTROL = "parentalcontrol"; // родительский контроль

    // Элементы плейлистов
    public static final String TABLE_PLAYLISTITEMS = "playlist_items";
    public static final String TABLE_PLAYLISTITEMS_IDPLAYLIST = "id_playlist"; // id плейлиста, для быстрой выборки по нему
    public static final String TABLE_PLAYLISTITEMS_IDCHANNEL = "base_id_channel"; // идентификатор канала
    public static final String TABLE_PLAYLISTITEMS_NAME = "name"; // имя канала
    public static final String TABLE_PLAYLISTITEMS_URL = "url"; // ссылка на ТВ-поток
    public static final String TABLE_PLAYLISTITEMS_URL_ICON = "url_icon"; // ссылка на иконку канала
    public static final String TABLE_PLAYLISTITEMS_IDGROUP = "id_group"; // группа
    /**
     * Holds a bookmark_folders _id; createDB defaults it to -1, which differs from 0, the id
     * GetFolderName reports as the root folder.
     */
    public static final String TABLE_PLAYLISTITEMS_IDBOOKMARKFOLDER = "id_bookmark_folder"; // закладки
    public static final String TABLE_PLAYLISTITEMS_TYPESTREAM = "type_stream"; // тип потока 1-udp, 2-youtube, 3-vk
    public static final String TABLE_PLAYLISTITEMS_SHIFT = "shift"; // сдвиг времени программы
    public static final String TABLE_PLAYLISTITEMS_PARENTALCONTROL = "parentalcontrol"; // родительский контроль

    // Группы плейлистов
    public static final String TABLE_PLAYLISTGROUPS = "playlist_groups";
    public static final String TABLE_PLAYLISTGROUPS_IDPLAYLIST = "id_playlist";
    public static final String TABLE_PLAYLISTGROUPS_NAME = "name";

    // Закладки
    public static final String TABLE_BOOKMARKFOLDERS = "bookmark_folders";
    public static final String TABLE_BOOKMARKFOLDERS_NAME = "name";
    /**
     * 0 stands for the root, as GetFolderName and GetFolderParent read it, and a missing folder
     * also reports parent 0.
     */
    public static final String TABLE_BOOKMARKFOLDERS_IDPARENT = "id_parent";

    // UDP
    public static final String TABLE_UDP = "udp";
    public static final String TABLE_UDP_IP = "ip";
    public static final String TABLE_UDP_PORT = "port";
    public static final String TABLE_UDP_TYPE = "type";
    public static final String TABLE_UDP_USEDEFAULT = "use_default"; // по умолчанию использовать

    // History
    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_HISTORY_IDPLAYLISTITEM = "id_playlist_item";
    /**
     * Milliseconds from System.currentTimeMillis written by AddHistory; NormalizeDB keeps only the
     * newest rows by this value.
     */
    public static final String TABLE_HISTORY_DATEUPDATE = "date_update";

    // MACTV
    public static final String TABLE_MACTV = "mac_tv";
    public static final String TABLE_MACTV_TVNAME = "name";
    public static final String TABLE_MACTV_MAC = "mac";

    // Напоминания об эфире
    public static final String TABLE_REMINDERS = "reminders";
    public static final String TABLE_REMINDERS_BASEIDCHANNEL = "base_id_channel";
    public static final String TABLE_REMINDERS_CHANNEL = "channel";
    public static final String TABLE_REMINDERS_PROGRAM = "program";
    public static final String TABLE_REMINDERS_TIMESTART = "time_start";
    public static final String TABLE_REMINDERS_TIMEEND = "time_end";

    // Стартовый экран
    public static final String TABLE_STARTPAGE = "startpage";
    /**
     * Record kind: createDB seeds kinds 1 to 5 and 8 to 10, the playlist delete trigger removes
     * kind 6 rows whose data is the deleted playlist's _id, and NormalizeDB removes kind 7 rows
     * whose data names no existing playlist item.
     */
    public static final String STARTPAGE_TYPE_REC = "type_rec";
    public static final String STARTPAGE_NAME = "name";
    public static final String STARTPAGE_COMMENT = "comment";
    public static final String STARTPAGE_DATA = "data";
    public static final String STARTPAGE_ORDER_REC = "order_rec";

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDB(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Utils.execSQLIgnoreException(db, "ALTER TABLE playlist_items ADD shift INTEGER DEFAULT 0");
        Utils.execSQLIgnoreException(db, "ALTER TABLE playlists ADD is_radio INTEGER DEFAULT 0");
        Utils.execSQLIgnoreException(db, String.format(
                "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0)",
                TABLE_REMINDERS, TABLE_REMINDERS_BASEIDCHANNEL, TABLE_REMINDERS_CHANNEL, TABLE_REMINDERS_PROGRAM, TABLE_REMINDERS_TIMESTART, TABLE_REMINDERS_TIMEEND
        ));
        Utils.execSQLIgnoreException(db, "ALTER TABLE playlists ADD update_hours INTEGER DEFAULT 12");
        // Removes a trigger that createDB does not create; the playlist trigger that createDB does
        // create is not touched here.
        Utils.execSQLIgnoreException(db, "DROP TRIGGER delete_playlistitems_startpage");
        Utils.execSQLIgnoreException(db, "ALTER TABLE playlists ADD parentalcontrol INTEGER DEFAULT 0");
        Utils.execSQLIgnoreException(db, "ALTER TABLE playlist_items ADD parentalcontrol INTEGER DEFAULT 0");
    }

    /**
     * Builds every table on a new database; columns get DEFAULT values so inserts that leave them
     * out still produce usable rows, for example InsertPlaylist leaves in_drawer at 1 and
     * parentalcontrol at 0. Each %s is filled positionally, so the argument lists must stay in the
     * same order as the placeholders.
     */
    public void createDB(SQLiteDatabase db) {
        // Таблица плейлистов
        db.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s INTEGER DEFAULT 0," +
                        "%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 1,%s INTEGER DEFAULT 0, %s INTEGER DEFAULT 12, %s INTEGER DEFAULT 0)",
                TABLE_PLAYLIST, TABLE_PLAYLIST_NAME, TABLE_PLAYLIST_TYPE, TABLE_PLAYLIST_URL, TABLE_PLAYLIST_LASTUPDATE,
                TABLE_PLAYLIST_ALWAYSUPDATED, TABLE_PLAYLIST_INDRAWER, TABLE_PLAYLIST_ISRADIO, TABLE_PLAYLIST_UPDATEHOURS, TABLE_PLAYLIST_PARENTALCONTROL
        ));

        // Deleting a playlist row first removes the start-screen entries of kind 6 that point to
        // it, so DeletePlaylist needs no separate cleanup of startpage.
        db.execSQL("CREATE TRIGGER delete_playlists_startpage BEFORE DELETE ON playlists FOR EACH ROW BEGIN DELETE FROM startpage WHERE type_rec=6 AND data=OLD._id; END");

        // Таблица с элементами плейлиста
        db.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER DEFAULT 0," +
                        "%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT ''," +
                        "%s INTEGER DEFAULT 0,%s INTEGER DEFAULT -1,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0)",
                TABLE_PLAYLISTITEMS, TABLE_PLAYLISTITEMS_IDPLAYLIST, TABLE_PLAYLISTITEMS_IDCHANNEL, TABLE_PLAYLISTITEMS_NAME, TABLE_PLAYLISTITEMS_URL, TABLE_PLAYLISTITEMS_URL_ICON,
                TABLE_PLAYLISTITEMS_IDGROUP, TABLE_PLAYLISTITEMS_IDBOOKMARKFOLDER, TABLE_PLAYLISTITEMS_TYPESTREAM, TABLE_PLAYLISTITEMS_SHIFT, TABLE_PLAYLISTITEMS_PARENTALCONTROL
        ));
        // Index on id_playlist backs the per-playlist selects and deletes such as SetBookmarkByURL
        // and DeletePlaylistItems.
        db.execSQL(String.format(CREATE_INDEX, "idx_playlistitems_idplaylist", TABLE_PLAYLISTITEMS, TABLE_PLAYLISTITEMS_IDPLAYLIST));
        db.execSQL(String.format(CREATE_INDEX, "idx_playlistitems_idchannel", TABLE_PLAYLISTITEMS, TABLE_PLAYLISTITEMS_IDCHANNEL));
        db.execSQL(String.format(CREATE_INDEX, "idx_playlistitems_name", TABLE_PLAYLISTITEMS, TABLE_PLAYLISTITEMS_NAME));

        // Таблица с групами плейлистов
        db.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER DEFAULT 0," +
                        "%s TEXT DEFAULT '')",
                TABLE_PLAYLISTGROUPS, TABLE_PLAYLISTGROUPS_IDPLAYLIST, TABLE_PLAYLISTGROUPS_NAME
        ));

        // Таблица с закладками .
        db.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT DEFAULT '',%s INTEGER DEFAULT 0)",
                TABLE_BOOKMARKFOLDERS, TABLE_BOOKMARKFOLDERS_NAME, TABLE_BOOKMARKFOLDERS_IDPARENT
        ));

        // Таблица с историей .
        db.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0)",
                TABLE_HISTORY, TABLE_HISTORY_IDPLAYLISTITEM, TABLE_HISTORY_DATEUPDATE
        ));

        // Таблица стартовый экран
        db.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s INTEGER DEFAULT 0,%s TEXT,%s TEXT DEFAULT ''," +
                        "%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0)",
                TABLE_STARTPAGE, STARTPAGE_TYPE_REC, STARTPAGE_NAME, STARTPAGE_COMMENT, STARTPAGE_DATA, STARTPAGE_ORDER_REC
        ));

        // Index on type_rec backs the kind-based deletes done by the playlist trigger and
        // NormalizeDB.
        db.execSQL(String.format(CREATE_INDEX, "idx_startpate_type_rec", TABLE_STARTPAGE, STARTPAGE_TYPE_REC));
        // Seeds one row for each fixed start-screen kind with name NULL, data 0 and order_rec 0;
        // kinds 6 and 7 are left out because those rows refer to a specific playlist or playlist
        // item.
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (1)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (2)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (3)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (4)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (5)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (8)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (9)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (10)");

        // Таблица UDP/UDPXY
        db.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT DEFAULT '',%s TEXT DEFAULT ''," +
                        "%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0)",
                TABLE_UDP, TABLE_UDP_IP, TABLE_UDP_PORT, TABLE_UDP_TYPE, TABLE_UDP_USEDEFAULT
        ));

        // Таблица MAC TV
        db.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT DEFAULT '',%s TEXT DEFAULT '')",
                TABLE_MACTV, TABLE_MACTV_TVNAME, TABLE_MACTV_MAC
        ));

        // Таблица Напоминания об эфире
        db.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT ''," +
                        "%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0)",
                TABLE_REMINDERS, TABLE_REMINDERS_BASEIDCHANNEL, TABLE_REMINDERS_CHANNEL, TABLE_REMINDERS_PROGRAM, TABLE_REMINDERS_TIMESTART, TABLE_REMINDERS_TIMEEND
        ));

    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    /**
     * Moves one playlist item into a bookmark folder by _id; an unknown _id updates no rows and
     * raises no error.
     */
    public void SetBookmark(long _id, long folder) {
        database.execSQL("UPDATE " + DBHelperData.TABLE_PLAYLISTITEMS + " SET " + DBHelperData.TABLE_PLAYLISTITEMS_IDBOOKMARKFOLDER + "=" + folder + " WHERE _id=" + _id);
    }

    /**
     * Finds a channel by exact URL within one playlist, with the URL passed as a bound argument;
     * when several items share the URL only the first row returned is moved, and no match leaves
     * everything unchanged.
     */
    public void SetBookmarkByURL(long idplaylist, String url, long folder) {
        Cursor curBookmark = database.rawQuery("SELECT _id FROM " + DBHelperData.TABLE_PLAYLISTITEMS + " WHERE " + DBHelperData.TABLE_PLAYLISTITEMS_IDPLAYLIST + "='" + idplaylist + "' AND " + DBHelperData.TABLE_PLAYLISTITEMS_URL + "=?", new String[]{String.valueOf(url)});
        if (curBookmark.moveToFirst())
            SetBookmark(curBookmark.getLong(0), folder);
        curBookmark.close();
    }

    /**
     * Returns the channel name of a playlist item, or an empty string when no item has that _id.
     */
    public String GetPlaylistChannelName(long id_playlistitem) {
        String result = "";
        Cursor curName = database.rawQuery("SELECT " + TABLE_PLAYLISTITEMS_NAME + " FROM " + TABLE_PLAYLISTITEMS + " WHERE _id=" + id_playlistitem, null);
        if (curName.moveToFirst())
            result = curName.getString(0);
        curName.close();
        return result;
    }

    /**
     * Returns the playlist a channel belongs to, or -1 when the item is missing; -1 cannot collide
     * with an id assigned by AUTOINCREMENT, which starts at 1.
     */
    public long GetIDPlaylist(long id_playlistitem) {
        long result = -1;
        Cursor curPlaylist = database.rawQuery("SELECT " + TABLE_PLAYLISTITEMS_IDPLAYLIST + " FROM " + TABLE_PLAYLISTITEMS + " WHERE _id=" + id_playlistitem, null);
        if (curPlaylist.moveToFirst())
            result = curPlaylist.getLong(0);
        curPlaylist.close();
        return result;
    }

    /**
     * Folder 0 is answered from the root string without a query; any other id returns its stored
     * name, or the unknow string when no folder row has that id.
     */
    public String GetFolderName(long folder) {
        String result;
        if (folder == 0) {
            result = LazyIPTVApplication.getInstance().getApplicationContext().getResources().getString(R.string.root);
        } else {
            result = LazyIPTVApplication.getInstance().getApplicationContext().getResources().getString(R.string.unknow);
            Cursor cur = database.rawQuery("SELECT " + DBHelperData.TABLE_BOOKMARKFOLDERS_NAME + " FROM " + DBHelperData.TABLE_BOOKMARKFOLDERS + " WHERE _id=" + folder, null);
            if (cur.moveToFirst())
                result = cur.getString(0);
            cur.close();
        }
        return result;
    }

    /**
     * Returns the parent folder id, or 0 when the folder does not exist, so a missing folder looks
     * like a child of the root.
     */
    public long GetFolderParent(long folder) {
        long result = 0;
        Cursor cur = database.rawQuery("SELECT " + DBHelperData.TABLE_BOOKMARKFOLDERS_IDPARENT + " FROM " + DBHelperData.TABLE_BOOKMARKFOLDERS + " WHERE _id=" + folder, null);
        if (cur.moveToFirst())
            result = cur.getLong(0);
        cur.close();
        return result;
    }

    /**
     * Returns the _id of a UDP row flagged use_default=1, or -1 when none is flagged; with several
     * flagged rows the query has no ORDER BY, so which one comes back is not fixed.
     */
    public long GetDefaultUDP() {
        long result = -1;
        Cursor cur = database.rawQuery("SELECT _id FROM " + DBHelperData.TABLE_UDP + " WHERE " + TABLE_UDP_USEDEFAULT + "=1", null);
        if (cur.moveToFirst())
            result = cur.getLong(0);
        cur.close();
        return result;
    }

    /**
     * True when a playlist row with that _id exists; only the presence of a first row is checked.
     */
    public boolean ExistPlaylist(long playlist) {
        boolean result = false;
        Cursor cur = database.rawQuery("SELECT _id FROM " + DBHelperData.TABLE_PLAYLIST + " WHERE _id=" + playlist, null);
        if (cur.moveToFirst()) {
            result = true;
        }
        cur.close();
        return result;
    }

    /**
     * Falls back to the not_define string only when the playlist is missing; a stored empty name
     * comes back as an empty string.
     */
    public String GetPlaylistName(long playlist) {
        String result = LazyIPTVApplication.getInstance().getApplicationContext().getString(R.string.not_define);
        Cursor cur = database.rawQuery("SELECT name FROM " + DBHelperData.TABLE_PLAYLIST + " WHERE _id=" + playlist, null);
        if (cur.moveToFirst())
            result = cur.getString(0);
        cur.close();
        return result;
    }

    /**
     * Joins the item to its playlist and answers true only when the playlist has type 2,
     * always_updated equal to 1, and its last update plus update_hours hours lies before now. For
     * example lastupdate 1,000,000 ms with update_hours 12 gives 1,000,000 + 43,200,000 =
     * 44,200,000, so any current time past that answers true; an unknown item, another type or
     * always_updated 0 answers false.
     */
    public boolean needUpdate(long id_playlistitem) {
        boolean result = false;

        Cursor cPlaylist = database.rawQuery(
                "SELECT p." + DBHelperData.TABLE_PLAYLIST_TYPE + ", p." + DBHelperData.TABLE_PLAYLIST_ALWAYSUPDATED + ", p." + DBHelperData.TABLE_PLAYLIST_LASTUPDATE + ", p." + DBHelperData.TABLE_PLAYLIST_UPDATEHOURS + " " +
                        " FROM " + DBHelperData.TABLE_PLAYLISTITEMS + " pi, " + DBHelperData.TABLE_PLAYLIST + " p WHERE pi." + DBHelperData.TABLE_PLAYLISTITEMS_IDPLAYLIST + "=p._id AND pi._id=" + id_playlistitem, null);
        if (cPlaylist.moveToFirst()) {
            if ((cPlaylist.getInt(0) == 2) && (cPlaylist.getInt(1) == 1)) {
                // A lastupdate of 0, the column default, puts the sum far in the past, so such a
                // playlist is due at once; update_hours 0 makes it due as soon as the clock passes
                // lastupdate.
                if ((cPlaylist.getLong(2)+(DateUtils.HOUR_IN_MILLIS*cPlaylist.getInt(3))) < System.currentTimeMillis())
                    result = true;
            }
        }
        cPlaylist.close();

        Log.w("needUpdate", "result: " + result);
        return result;
    }

    /**
     * Clears a playlist's channels and groups but keeps the playlist row itself, so it can be
     * refilled under the same id.
     */
    public void DeletePlaylistItems(long playlist) {
        database.execSQL("DELETE FROM " + DBHelperData.TABLE_PLAYLISTITEMS + " WHERE " + DBHelperData.TABLE_PLAYLISTITEMS_IDPLAYLIST + "=" + playlist);
        database.execSQL("DELETE FROM " + DBHelperData.TABLE_PLAYLISTGROUPS + " WHERE " + DBHelperData.TABLE_PLAYLISTGROUPS_IDPLAYLIST + "=" + playlist);
    }

    /**
     * Removes only the playlist row; the BEFORE DELETE trigger from createDB drops kind 6
     * start-screen entries pointing to it, while its items and groups stay until
     * DeletePlaylistItems runs for the same id.
     */
    public void DeletePlaylist(long playlist) {
        database.execSQL("DELETE FROM " + DBHelperData.TABLE_PLAYLIST + " WHERE _id=" + playlist);
    }

    /**
     * Stores booleans as 1 or 0; in_drawer and parentalcontrol are not set and take their column
     * defaults, 1 and 0. The result is the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long InsertPlaylist(String name, int type, String url, boolean always_updated, boolean is_radio, long lastupdate, int update_hours) {
        ContentValues cv = new ContentValues();
        cv.put(TABLE_PLAYLIST_NAME, name);
        cv.put(TABLE_PLAYLIST_TYPE, type);
        cv.put(TABLE_PLAYLIST_ISRADIO, is_radio ? 1 : 0);
        cv.put(TABLE_PLAYLIST_ALWAYSUPDATED, always_updated ? 1 : 0);
        cv.put(TABLE_PLAYLIST_URL, url);
        cv.put(TABLE_PLAYLIST_LASTUPDATE, lastupdate);
        cv.put(TABLE_PLAYLIST_UPDATEHOURS, update_hours);
        return database.insert(TABLE_PLAYLIST, null, cv);
    }

    /**
     * Adds a group under a playlist and returns its new _id, the value playlist_items.id_group
     * refers to, or -1 when the insert fails.
     */
    public long InsertPlaylistGroup(long id_playlist, String name) {
        ContentValues cv = new ContentValues();
        cv.put(TABLE_PLAYLISTGROUPS_IDPLAYLIST, id_playlist);
        cv.put(TABLE_PLAYLISTGROUPS_NAME, name);
        return database.insert(TABLE_PLAYLISTGROUPS, null, cv);
    }

    /**
     * type_stream is not a parameter but derived from the URL through GetTypeStream, so url must
     * not be null; the row id, or -1 on failure, is boxed into the Long result.
     */
    public Long InsertPlaylistItem(long id_playlist, String id_channel, String name, String url, String url_icon, long id_folder, long id_group, int shift, int parentalcontrol) {
        ContentValues cv = new ContentValues();
        cv.put(TABLE_PLAYLISTITEMS_IDPLAYLIST, id_playlist);
        cv.put(TABLE_PLAYLISTITEMS_IDCHANNEL, id_channel);
        cv.put(TABLE_PLAYLISTITEMS_NAME, name);
        cv.put(TABLE_PLAYLISTITEMS_URL, url);
        cv.put(TABLE_PLAYLISTITEMS_URL_ICON, url_icon);
        cv.put(TABLE_PLAYLISTITEMS_IDGROUP, id_group);
        cv.put(TABLE_PLAYLISTITEMS_IDBOOKMARKFOLDER, id_folder);
        cv.put(TABLE_PLAYLISTITEMS_TYPESTREAM, GetTypeStream(url));
        cv.put(TABLE_PLAYLISTITEMS_SHIFT, shift);
        cv.put(TABLE_PLAYLISTITEMS_PARENTALCONTROL, parentalcontrol);

        return database.insert(TABLE_PLAYLISTITEMS, null, cv);
    }

    /**
     * Creates a bookmark folder under idParent, where 0 places it at the root as GetFolderName
     * reads it, and returns its _id or -1.
     */
    public long InsertBookmark(String name, long idParent) {
        ContentValues cv = new ContentValues();
        cv.put(TABLE_BOOKMARKFOLDERS_NAME, name);
        cv.put(TABLE_BOOKMARKFOLDERS_IDPARENT, idParent);
        return database.insert(TABLE_BOOKMARKFOLDERS, null, cv);
    }

    /**
     * Tests the lower-cased link in a fixed order: a YouTube host wins over vk.com, which wins
     * over a udp prefix, and anything else is HTTP. A link containing both vk.com and youtu.be
     * therefore counts as YouTube, and a link with udp only in its path stays HTTP because that
     * test matches only at the start.
     */
    public int GetTypeStream(String streamlink) {
        String streamlow = streamlink.toLowerCase();
        int result = LazyIPTVConstants.TYPESTREAM_HTTP;
        if (streamlow.contains("youtube.com") || (streamlow.contains("youtu.be")))
            result = LazyIPTVConstants.TYPESTREAM_YOUTUBE;
        else if (streamlow.contains("vk.com"))
            result = LazyIPTVConstants.TYPESTREAM_VK;
        else if (streamlow.startsWith("udp"))
            result = LazyIPTVConstants.TYPESTREAM_UDP;
        return result;
    }

    /**
     * Keeps at most one history row per playlist item: an existing row gets date_update set to the
     * current time in milliseconds, otherwise a new row is inserted, and NormalizeDB later trims
     * the table to the newest 50.
     */
    public void AddHistory(long idplaylistitem){
        Long tsLong = System.currentTimeMillis();
        Cursor cur = database.rawQuery("SELECT "+_ID+" FROM "+TABLE_HISTORY+" WHERE "+TABLE_HISTORY_IDPLAYLISTITEM+"="+idplaylistitem,null);
        if (cur.moveToFirst())
            database.execSQL("UPDATE "+TABLE_HISTORY+" SET "+TABLE_HISTORY_DATEUPDATE+"="+tsLong+" WHERE _id="+cur.getInt(0));
        else
            database.execSQL("INSERT INTO "+TABLE_HISTORY+" ("+TABLE_HISTORY_IDPLAYLISTITEM+","+TABLE_HISTORY_DATEUPDATE+") VALUES ("+idplaylistitem+","+tsLong+")");
        cur.close();
    }

    /**
     * Builds the label in SQL, so ip 'host' and port '4022' give 'host:4022'; with no matching row
     * the notuse string is returned.
     */
    public String GetUDPName(long id_udp){
        String result = LazyIPTVApplication.getInstance().getApplicationContext().getResources().getString(R.string.notuse);
        Cursor cur = database.rawQuery("SELECT "+TABLE_UDP_IP+"||':'||"+TABLE_UDP_PORT+" FROM "+TABLE_UDP+" WHERE _id="+id_udp,null);
        if (cur.moveToFirst())
        {
            result = cur.getString(0);
        }
        cur.close();
        return result;
    }

    /**
     * True only when the stored flag is exactly 1; a missing playlist or any other value reads as
     * false.
     */
    public boolean GetParentalControlPlaylist(long playlist) {
        boolean result = false;
        Cursor cur = database.rawQuery("SELECT parentalcontrol FROM " + DBHelperData.TABLE_PLAYLIST + " WHERE _id=" + playlist, null);
        if (cur.moveToFirst())
            result = (cur.getInt(0) == 1);
        cur.close();
        return result;
    }

    /**
     * Same rule as for playlists: only a stored 1 on an existing item reads as true.
     */
    public boolean GetParentalControlPlaylistItem(long playlistitem) {
        boolean result = false;
        Cursor cur = database.rawQuery("SELECT parentalcontrol FROM " + DBHelperData.TABLE_PLAYLISTITEMS + " WHERE _id=" + playlistitem, null);
        if (cur.moveToFirst())
            result = (cur.getInt(0) == 1);
        cur.close();
        return result;
    }

    /**
     * Stores 1 or 0, so GetParentalControlPlaylist, which tests for 1, reads the same value back.
     */
    public void SetParentalControlPlaylist(long playlist, boolean value) {
        database.execSQL("UPDATE " + DBHelperData.TABLE_PLAYLIST + " SET parentalcontrol=" + (value ? 1 : 0) + " WHERE _id=" + playlist);
    }

    public void SetParentalControlPlaylistItem(long playlistitem, boolean value) {
        database.execSQL("UPDATE " + DBHelperData.TABLE_PLAYLISTITEMS + " SET parentalcontrol=" + (value ? 1 : 0) +" WHERE _id=" + playlistitem);
    }

    /**
     * Deletes by the history row's own _id, not by the playlist item id that AddHistory takes.
     */
    public void DeleteFromHistory(long id){
        database.execSQL("DELETE FROM "+DBHelperData.TABLE_HISTORY+" WHERE "+BaseColumns._ID+"="+id);
    }

    /**
     * Runs through the application's GetDBHelperData().database rather than this object's field.
     * The first statement keeps the 50 rows with the newest date_update, so 60 rows lose their 10
     * oldest and 50 or fewer lose none, with rows tied at the cut kept or dropped in whatever
     * order SQLite returns them; the second removes kind 7 start-screen entries whose data matches
     * no playlist item _id.
     */
    public void NormalizeDB(){
        LazyIPTVApplication.getInstance().GetDBHelperData().database.execSQL("DELETE FROM "+TABLE_HISTORY+" WHERE _id NOT IN (SELECT _id FROM "+TABLE_HISTORY +" ORDER BY date_update DESC LIMIT 50)");
        LazyIPTVApplication.getInstance().GetDBHelperData().database.execSQL("DELETE FROM "+TABLE_STARTPAGE+" WHERE type_rec=7 and data NOT IN (SELECT _id FROM "+TABLE_PLAYLISTITEMS+")");
    }
}
