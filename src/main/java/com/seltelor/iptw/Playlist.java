/*
 * Builds one channel playlist as a list of PlaylistRecord items plus GroupPlaylist groups, read
 * either from the app's SQLite tables (by playlist, bookmark folder or history) or by copying or
 * downloading a file, decompressing it and parsing it as M3U or XSPF on an AsyncTask. All readers
 * fill the shared mPlaylist and mGroups lists. Groups found while parsing get temporary negative
 * ids, which save() maps to database ids as it rewrites every item in one transaction. When
 * parsing with inDB set, a RecoveryHelper snapshot of per-item user settings, keyed by channel
 * name, is copied back onto the newly parsed records. isLoading() makes database reads do nothing
 * while a task runs, and results reach callers through OnLoadPlaylist callbacks.
 */
package com.seltelor.iptw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Playlist {

    /**
     * In M3U, a line starting with this marker holds a track's metadata; the next line in the file
     * that does not start with # is taken as that track's stream address.
     */
    public static final String M3U_EXTINF = "#EXTINF";

    /**
     * Results of getTypePlaylist; an UNKNOW result makes parceFile skip parsing and still return
     * false, meaning no error.
     */
    public static final int TYPE_PLAYLIST_UNKNOW = 0;
    public static final int TYPE_PLAYLIST_M3U = 1;
    public static final int TYPE_PLAYLIST_XSPF = 2;

    /**
     * SAX handler that starts a PlaylistRecord at each track element and appends the text of
     * title, location, image and album children to it. Because it is an inner class, finished
     * records and new groups go straight into the outer mPlaylist and mGroups.
     */
    public class XSPFParcer extends DefaultHandler {

        /**
         * ATOM_NOUSED is pushed for every element not listed here, so each endElement pops the
         * entry its own startElement pushed and the top of the stack always names the innermost
         * open element.
         */
        public static final int ATOM_NOUSED = 0;

        public static final int ATOM_TRACK = 1;
        public static final int ATOM_TITLE = 2;
        public static final int ATOM_LOCATION = 3;
        public static final int ATOM_IMAGE = 4;
        public static final int ATOM_ALBUM = 5;

        /**
         * One entry per open element; the top entry decides which record field characters()
         * appends to.
         */
        Stack<Integer> mStackElements;
        /**
         * Record being built; it is replaced at each track start and is null until the first
         * track, so text met before any track is dropped.
         */
        PlaylistRecord mPlaylistRecord;
        RecoveryHelper mRecoveryHelper;
        boolean mFlagRecoveryRecords;
        /**
         * Temporary group id counter, decremented once per new album name; starting at 0, the
         * first group gets -1 and the second -2.
         */
        Long mCurGroupID;

        /**
         * When recoveryRecords is true, startDocument builds a RecoveryHelper, which queries saved
         * user settings for the outer mIdPlaylist.
         */
        public XSPFParcer(boolean recoveryRecords) {
            super();
            mFlagRecoveryRecords = recoveryRecords;
            mCurGroupID = 0l;
        }

        /**
         * The helper is created at document start, so its database query runs once per parse and
         * before any track is finished.
         */
        public void startDocument() throws SAXException {
            if (mFlagRecoveryRecords) {
                mRecoveryHelper = new RecoveryHelper();
            }
            mStackElements = new Stack<Integer>();
        }

        /**
         * Clears the element stack and empties the recovery map once parsing completes.
         */
        public void endDocument() throws SAXException {
            mStackElements.clear();
            if (mRecoveryHelper != null) {
                mRecoveryHelper.close();
            }
        }

        /**
         * Tag start
         */
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            // localName is filled because parceFile makes the factory namespace-aware; the
            // matching ignores case, so <Track> and <TRACK> both open a record.
            if (localName.equalsIgnoreCase("track")) {
                mStackElements.push(ATOM_TRACK);
                mPlaylistRecord = new PlaylistRecord();
            } else if (localName.equalsIgnoreCase("title")) {
                mStackElements.push(ATOM_TITLE);
            } else if (localName.equalsIgnoreCase("location")) {
                mStackElements.push(ATOM_LOCATION);
            } else if (localName.equalsIgnoreCase("image")) {
                mStackElements.push(ATOM_IMAGE);
            } else if (localName.equalsIgnoreCase("album")) {
                mStackElements.push(ATOM_ALBUM);
            } else {
                // Unlisted elements still get a stack entry, keeping pushes and pops paired.
                mStackElements.push(ATOM_NOUSED);
            }
        }

        /**
         * Tag end
         */
        public void endElement(String uri, String localName, String name) throws SAXException {
            if (!mStackElements.empty()) {
                // Only the closing tag of a track finishes a record; closing any other element
                // just pops.
                if (mStackElements.peek() == ATOM_TRACK) {
                    if (mPlaylistRecord != null && mPlaylistRecord.isCorrect()) {
                        // The album text becomes the group title; a track with an empty album
                        // keeps its default group id.
                        if (!mPlaylistRecord.mGroupTitle.equals("")) {
                            Long mGroupID = getIDGroup(mPlaylistRecord.mGroupTitle);
                            // Example: albums "News", "Sport", "News" give ids -1, -2 and then -1
                            // again, because getIDGroup finds "News" already in mGroups.
                            if (mGroupID == null) {
                                mCurGroupID--;
                                mGroupID = mCurGroupID;
                                mGroups.add(new GroupPlaylist(mPlaylistRecord.mGroupTitle, mGroupID));
                            }
                            mPlaylistRecord.mIDGroup = mGroupID;
                        }
                        // Recovery runs after normalizate and before isValid, so the values it
                        // copies back are the last ones written to the record before the validity
                        // check.
                        mPlaylistRecord.normalizate();
                        if (mFlagRecoveryRecords) {
                            mRecoveryHelper.recovery(mPlaylistRecord);
                        }
                        // isCorrect decides whether the record is grouped at all, while isValid
                        // decides whether it is added to the playlist.
                        if (mPlaylistRecord.isValid()) {
                            mPlaylist.add(mPlaylistRecord);
                        }
                    }
                }
                // The pop happens for every element, including tracks, after the record has been
                // handled.
                mStackElements.pop();
            }
        }

        /**
         * Get text
         */
        public void characters(char[] ch, int offset, int length) throws SAXException {
            // SAX may deliver one text node in several chunks, so each case appends to the field
            // instead of replacing it.
            if (!mStackElements.empty()) {
                if (mPlaylistRecord != null) {
                    switch (mStackElements.peek()) {
                        case ATOM_TITLE:
                            mPlaylistRecord.mName = mPlaylistRecord.mName + new String(ch, offset, length);
                            break;
                        case ATOM_ALBUM:
                            mPlaylistRecord.mGroupTitle = mPlaylistRecord.mGroupTitle + new String(ch, offset, length);
                            break;
                        case ATOM_IMAGE:
                            mPlaylistRecord.mUrlIcon = mPlaylistRecord.mUrlIcon + new String(ch, offset, length);
                            break;
                        case ATOM_LOCATION:
                            mPlaylistRecord.mUrl = mPlaylistRecord.mUrl + new String(ch, offset, length);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Snapshot of this playlist's items that carry user-set data (bookmark folder, custom icon,
     * base channel id, time shift or parental control), keyed by item name, so that a reparse
     * keeps those settings on items whose names match.
     */
    class RecoveryHelper {

        HashMap<String, RecoveryRecord> recoveryRecords;

        public RecoveryHelper() {
            recoveryRecords = new HashMap<>();
            DBHelperChannels dbHelper = LazyIPTVApplication.getInstance().GetDBHelperChannels();
            // The SQL WHERE clause only narrows the rows; the Java test below makes the final
            // choice. The query depends on mIdPlaylist, so it must be set before parsing starts.
            Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery("SELECT name,base_id_channel,id_bookmark_folder,url_icon,shift,parentalcontrol FROM playlist_items" +
                    " WHERE (id_bookmark_folder>-1 OR url_icon<>'' OR base_id_channel<>'' OR shift>0 OR parentalcontrol>0) AND id_playlist=" + mIdPlaylist, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long id_bookmark_folder = cursor.getLong(2);
                String name = cursor.getString(0);
                String base_id_channel = cursor.getString(1);
                String url_icon = cursor.getString(3);
                int shift = cursor.getInt(4);
                int parentalcontrol = cursor.getInt(5);
                // A base channel id alone counts as user data only when it differs from what
                // getBaseIDChannel returns for the name. When two rows share a name, the later row
                // replaces the earlier one in the map.
                if (id_bookmark_folder > -1 || !url_icon.equals("") || shift != 0 || parentalcontrol > 0 || !base_id_channel.equals(dbHelper.getBaseIDChannel(name))) {
                    recoveryRecords.put(name, new RecoveryRecord(base_id_channel, id_bookmark_folder, url_icon, shift, parentalcontrol));
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        /**
         * Releases the snapshot; recovery() finds nothing for any name after this call.
         */
        public void close() {
            recoveryRecords.clear();
        }

        /**
         * Matches on the exact, case-sensitive record name. Bookmark folder, shift and parental
         * control are always overwritten. Base channel id and icon are overwritten only when the
         * stored value is non-empty, so otherwise the values from the parsed file stay.
         */
        public void recovery(PlaylistRecord record) {
            if (recoveryRecords.containsKey(record.mName)) {
                RecoveryRecord recoveryRecord = recoveryRecords.get(record.mName);
                record.mIDBookmarkFolder = recoveryRecord.idBookmarkFolder;
                if (!recoveryRecord.baseIdChannel.equals("")) {
                    record.mBaseIDChannel = recoveryRecord.baseIdChannel;
                }
                if (!recoveryRecord.iconUrl.equals("")) {
                    record.mUrlIcon = recoveryRecord.iconUrl;
                }
                record.mTvgShift = recoveryRecord.shift;
                record.mParentalControl = recoveryRecord.parentalcontrol;
            }
        }

    }

    /**
     * Holder for one item's saved user settings as read by RecoveryHelper.
     */
    class RecoveryRecord {
        String baseIdChannel;
        long idBookmarkFolder;
        String iconUrl;
        int shift;
        int parentalcontrol;

        public RecoveryRecord(String baseIdChannel, long idBookmarkFolder, String iconUrl, int shift, int parentalcontrol) {
            this.baseIdChannel = baseIdChannel;
            this.idBookmarkFolder = idBookmarkFolder;
            this.iconUrl = iconUrl;
            this.shift = shift;
            this.parentalcontrol = parentalcontrol;
        }
    }

    /**
     * Current items; every reader and parser fills this same list.
     */
    ArrayList<PlaylistRecord> mPlaylist;
    /**
     * Groups; entries added while parsing carry negative temporary ids until save() assigns
     * database ids.
     */
    ArrayList<GroupPlaylist> mGroups;
    long mIdPlaylist;
    String mName;
    String mUrl;
    /**
     * Playlist source kind, compared against LazyIPTVConstants TYPE_PLAYLIST_URL and
     * TYPE_PLAYLIST_FILE.
     */
    int mType;
    boolean mAlwaysUpdated;
    boolean mIsRadio;
    /**
     * Together with mLastupdate (in milliseconds), this sets when LoadPlaylist downloads again
     * instead of reading from the database.
     */
    int mUpdateHours;
    Long mLastupdate;
    /**
     * Last started load task; isLoading and cancelCurrentTask look only at this one.
     */
    AsyncTask<String, Void, Boolean> mTask;
    OnLoadPlaylist onLoadPlaylist;
    /**
     * Group filter for ReadPlaylistFromDB; 0 or less means all groups.
     */
    Long mFilterGroup;
    int mOrder;
    String mFilterStr;
    /**
     * Set only by ReadPlaylistFromDB, when any loaded item has stream type 1.
     */
    boolean hasUDP;
    /**
     * Set when any loaded or parsed item has a non-empty icon url; it is never reset to false
     * except in LoadPlaylist.
     */
    boolean hasExternalIcon;

    public Playlist(long idPlaylist, Long iFilterGroup, String filterStr, int order, boolean checkUpdate, OnLoadPlaylist aOnLoadPlaylist) {
        LoadPlaylist(idPlaylist, iFilterGroup, filterStr, order, checkUpdate, aOnLoadPlaylist);
    }

    /**
     * Loads every item of the playlist in natural order with no filter and no listener.
     */
    public Playlist(long idPlaylist, boolean checkUpdate) {
        LoadPlaylist(idPlaylist, 0l, "", 0, checkUpdate, null);
    }

    /**
     * For SOURCE_BOOKMARKS, idPlaylist is used as a bookmark folder id; for SOURCE_HISTORY it is
     * ignored; any other mode loads a playlist. The bookmark and history modes skip ReadBaseData,
     * so header fields keep their Java defaults.
     */
    public Playlist(int mode, long idPlaylist) {
        switch (mode) {
            case 0:
            case LazyIPTVConstants.SOURCE_PLAYLIST:
            default:
                LoadPlaylist(idPlaylist, 0l, "", 0, false, null);
                break;
            case LazyIPTVConstants.SOURCE_BOOKMARKS:
                ReadPlaylistFromBookmarks(idPlaylist);
                break;
            case LazyIPTVConstants.SOURCE_HISTORY:
                ReadPlaylistFromHistory();
                break;
        }
    }

    /**
     * Only playlists backed by a url or a file can be read again from their source through
     * reload().
     */
    public boolean CanReload() {
        return mType == LazyIPTVConstants.TYPE_PLAYLIST_URL || mType == LazyIPTVConstants.TYPE_PLAYLIST_FILE;
    }

    /**
     * Resets filters, flags and both lists, reads the header row, and then either reads items from
     * the database or starts a download.
     */
    public void LoadPlaylist(long idPlaylist, Long iFilterGroup, String filterStr, int order, boolean checkUpdate, OnLoadPlaylist aOnLoadPlaylist) {
        mIdPlaylist = idPlaylist;
        mFilterGroup = iFilterGroup;
        mFilterStr = filterStr;
        mOrder = order;
        hasUDP = false;
        hasExternalIcon = false;
        onLoadPlaylist = aOnLoadPlaylist;

        mPlaylist = new ArrayList<PlaylistRecord>();
        mGroups = new ArrayList<GroupPlaylist>();

        ReadBaseData();

        // The download is chosen only for url playlists marked always updated, when checkUpdate is
        // set and the update window has passed. Example: update_hours 6 gives 21600000 ms, so
        // lastupdate + 21600000 < now triggers readFromUrl. That call is asynchronous, so
        // mPlaylist is still empty when this method returns.
        if (mType != LazyIPTVConstants.TYPE_PLAYLIST_URL || !mAlwaysUpdated || !checkUpdate || ((mLastupdate + 3600000 * mUpdateHours) >= System.currentTimeMillis()))
            ReadPlaylistFromDB();
        else
            readFromUrl(mUrl);
    }

    /**
     * Fills the header fields from the playlists row with this _id. A missing row yields a
     * file-type playlist with an empty name, and save() writes nothing while the name stays empty.
     */
    public void ReadBaseData() {
        DBHelperData dbHelper = LazyIPTVApplication.getInstance().GetDBHelperData();
        Cursor cursor = dbHelper.database.rawQuery("SELECT * FROM playlists WHERE _id=" + mIdPlaylist, null);
        if (cursor.moveToFirst()) {
            mType = cursor.getInt(cursor.getColumnIndex("type"));
            mName = cursor.getString(cursor.getColumnIndex("name"));
            mUrl = cursor.getString(cursor.getColumnIndex("url"));
            mAlwaysUpdated = (cursor.getInt(cursor.getColumnIndex("always_updated")) == 1);
            mIsRadio = (cursor.getInt(cursor.getColumnIndex("is_radio")) == 1);
            mUpdateHours = cursor.getInt(cursor.getColumnIndex("update_hours"));
            mLastupdate = cursor.getLong(cursor.getColumnIndex("lastupdate"));
        } else {
            mType = LazyIPTVConstants.TYPE_PLAYLIST_FILE;
            mName = "";
            mUrl = "";
            mUpdateHours = 0;
            mLastupdate = 0l;
        }
        cursor.close();
    }

    /**
     * Maps each bookmarked item url in this playlist to its folder id; when a url repeats, the
     * last row read wins.
     */
    public HashMap<String, Long> ReadBookmarks(){
        HashMap<String, Long> ret = new HashMap<>();
        DBHelperData dbHelper = LazyIPTVApplication.getInstance().GetDBHelperData();
        Cursor cursor = dbHelper.database.rawQuery("SELECT url,id_bookmark_folder FROM playlist_items WHERE id_playlist=" + mIdPlaylist + " AND id_bookmark_folder>-1", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ret.put(cursor.getString(0), cursor.getLong(1));
            cursor.moveToNext();
        }
        cursor.close();
        return ret;
    }

    /**
     * Collects items from every playlist that sit in the given bookmark folder, sorted by name.
     * Groups stay empty, and only BeforeLoad fires, with no after-load event.
     */
    public void ReadPlaylistFromBookmarks(long folder) {
        if (!isLoading()) {
            eventBeforeLoad();
            SQLiteDatabase database = LazyIPTVApplication.getInstance().GetDBHelperData().database;
            mPlaylist = new ArrayList<PlaylistRecord>();
            mGroups = new ArrayList<GroupPlaylist>();
            StringBuffer sql = new StringBuffer("SELECT * FROM playlist_items");
            sql.append(" WHERE id_bookmark_folder=");
            sql.append(folder);
            // Order by
            sql.append(" ORDER BY name");
            // Read exist records
            Cursor cursor = database.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                mPlaylist.add(new PlaylistRecord(
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("url")),
                        cursor.getString(cursor.getColumnIndex("url_icon")),
                        cursor.getLong(cursor.getColumnIndex("id_group")),
                        cursor.getString(cursor.getColumnIndex("base_id_channel")),
                        cursor.getLong(cursor.getColumnIndex("id_bookmark_folder")),
                        cursor.getInt(cursor.getColumnIndex("type_stream")),
                        cursor.getInt(cursor.getColumnIndex("shift")),
                        cursor.getInt(cursor.getColumnIndex("parentalcontrol"))

                ));
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    // Read playlist - use select data helper class
    public void ReadPlaylistFromDB() {
        // Does nothing while a load task is running. The list is cleared rather than replaced, so
        // holders of getPlaylist() see the new contents.
        if (!isLoading()) {
            SQLiteDatabase database = LazyIPTVApplication.getInstance().GetDBHelperData().database;
            mPlaylist.clear();
            // An unsaved playlist (id 0) leaves the list empty, but AfterLoadFromDB still fires
            // below.
            if (mIdPlaylist > 0) {
                // Query
                StringBuffer sql = new StringBuffer("SELECT * FROM playlist_items");
                sql.append(" WHERE id_playlist=");
                sql.append(mIdPlaylist);
                // Filter by group
                if (mFilterGroup > 0) {
                    sql.append(" AND id_group=" + mFilterGroup);
                }
                // Order by
                sql.append(" ORDER BY ");
                // ORDER_NATURAL keeps insertion order by _id; any other value sorts by name.
                if (mOrder == LazyIPTVConstants.ORDER_NATURAL)
                    sql.append("_id");
                else
                    sql.append("name");
                // Read exist records
                Cursor cursor = database.rawQuery(sql.toString(), null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    // Only the item name is lowercased, so callers pass a lowercase filter; for
                    // example, "news" matches "BBC News". An empty filter accepts every row.
                    boolean isRecordInFilter = mFilterStr.equals("") || (!mFilterStr.equals("") && name.toLowerCase().contains(mFilterStr));
                    // Check by text filter
                    if (isRecordInFilter) {
                        int type_stream = cursor.getInt(cursor.getColumnIndex("type_stream"));
                        String icon = cursor.getString(cursor.getColumnIndex("url_icon"));
                        mPlaylist.add(new PlaylistRecord(
                                cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getString(cursor.getColumnIndex("url")),
                                icon,
                                cursor.getLong(cursor.getColumnIndex("id_group")),
                                cursor.getString(cursor.getColumnIndex("base_id_channel")),
                                cursor.getLong(cursor.getColumnIndex("id_bookmark_folder")),
                                type_stream,
                                cursor.getInt(cursor.getColumnIndex("shift")),
                                cursor.getInt(cursor.getColumnIndex("parentalcontrol"))
                        ));
                        // Stream type 1 is UDP
                        hasUDP = hasUDP || type_stream == 1;
                        // Checked only on rows that pass the text filter.
                        hasExternalIcon = hasExternalIcon || !icon.equals("");
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                // Load list of groups
                if (mGroups.size() == 0) {
                    mGroups.clear();
                    cursor = database.rawQuery("SELECT * FROM playlist_groups WHERE id_playlist=" + mIdPlaylist, null);
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        GroupPlaylist rec = new GroupPlaylist(cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("_id")));
                        mGroups.add(rec);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
            // Fires after both the items and the groups are in place.
            if (onLoadPlaylist != null)
                onLoadPlaylist.AfterLoadFromDB();
        }
    }

    // Read playlist from history
    public void ReadPlaylistFromHistory() {
        // Lists items from all playlists that have history rows, most recently updated first; an
        // item with several history rows appears several times.
        if (!isLoading()) {
            eventBeforeLoad();
            SQLiteDatabase database = LazyIPTVApplication.getInstance().GetDBHelperData().database;
            mPlaylist = new ArrayList<PlaylistRecord>();
            mGroups = new ArrayList<GroupPlaylist>();

            StringBuffer sql = new StringBuffer("SELECT pi.* FROM history h, playlist_items pi");
            sql.append(" WHERE h.id_playlist_item=pi._id");
            sql.append(" ORDER BY h.date_update DESC");
            // Read exist records
            Cursor cursor = database.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                mPlaylist.add(new PlaylistRecord(
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("url")),
                        cursor.getString(cursor.getColumnIndex("url_icon")),
                        cursor.getLong(cursor.getColumnIndex("id_group")),
                        cursor.getString(cursor.getColumnIndex("base_id_channel")),
                        cursor.getLong(cursor.getColumnIndex("id_bookmark_folder")),
                        cursor.getInt(cursor.getColumnIndex("type_stream")),
                        cursor.getInt(cursor.getColumnIndex("shift")),
                        cursor.getInt(cursor.getColumnIndex("parentalcontrol"))
                ));
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    public ArrayList<GroupPlaylist> getGroupsPlaylist() {
        return mGroups;
    }

    /**
     * Linear, case-sensitive search by name; returns null when no group matches, and both parsers
     * use that null to create a new group.
     */
    public Long getIDGroup(String groupName) {
        Long mGroupID = null;
        for (int i = 0; i < mGroups.size(); i++) {
            GroupPlaylist mGroup = mGroups.get(i);
            if (mGroup.mName.equals(groupName)) {
                mGroupID = mGroup.mIDGroup;
                break;
            }
        }
        return mGroupID;
    }

    /**
     * Translates a temporary negative group id into the database id that save() stored in
     * mIDGroupDB; returns 0 when the id is not found or the group was never inserted.
     */
    public long getIDGroupDB(long groupID) {
        long groupIDDB = 0l;
        for (int i = 0; i < mGroups.size(); i++) {
            GroupPlaylist group = mGroups.get(i);
            if (group.mIDGroup == groupID) {
                groupIDDB = group.mIDGroupDB;
                break;
            }
        }
        return groupIDDB;
    }

    public ArrayList<PlaylistRecord> getPlaylist() {
        return mPlaylist;
    }

    /**
     * Reads lines until the first one containing an M3U marker or a <track> tag,
     * case-insensitively, and that first hit decides the type. Detection reads with the default
     * charset. A read error or the end of the file without a hit gives UNKNOW.
     */
    public int getTypePlaylist(String path) {
        int mType = TYPE_PLAYLIST_UNKNOW;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String line = "";
            while ((line = reader.readLine()) != null) {
                String tmp = line.toLowerCase();
                if (tmp.contains("#extm3u") || tmp.contains("#extinf")) {
                    mType = TYPE_PLAYLIST_M3U;
                    break;
                }
                if (tmp.contains("<track>")) {
                    mType = TYPE_PLAYLIST_XSPF;
                    break;
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mType;
    }

    /**
     * Returns true when parsing failed. It appends to mPlaylist and mGroups without clearing them,
     * so the load tasks clear both in onPreExecute first. inDB turns on recovery of saved user
     * settings.
     */
    public boolean parceFile(String filePath, boolean inDB) {
        boolean err = false;
        int typePlaylist = getTypePlaylist(filePath);
        if (typePlaylist != TYPE_PLAYLIST_UNKNOW) {
            try {
                // The charset detected here is used by both parsers to decode the file.
                String coding = Utils.getCharserFile(new File(filePath));
                switch (typePlaylist) {

                    case TYPE_PLAYLIST_XSPF:

                        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                        // Namespace awareness is what makes SAX fill localName, which the handler
                        // matches on.
                        parserFactory.setValidating(false);
                        parserFactory.setNamespaceAware(true);
                        SAXParser parser = parserFactory.newSAXParser();
                        InputSource inputSource = new InputSource(new InputStreamReader(new FileInputStream(filePath), coding));
                        XSPFParcer handler = new XSPFParcer(inDB);
                        parser.parse(inputSource, handler);

                        break;

                    case TYPE_PLAYLIST_M3U:

                        // Every new record first gets currentGroupID, which holds the id of the
                        // group created most recently (0 before any). A record with no group title
                        // therefore joins the last new group seen so far.
                        Long currentGroupID = 0l;

                        // Last group
                        GroupPlaylist currentGroup = null;
                        // Two-line state machine: an EXTINF line sets track and clears item, and
                        // the first following line that does not start with # becomes item. Once
                        // both are set, a record is built and both reset. Lines before the first
                        // EXTINF are ignored, and a second EXTINF before any url replaces the
                        // first.
                        String track = null;
                        String item = null;
                        long start = System.currentTimeMillis();
                        RecoveryHelper helper = null;
                        if (inDB) {
                            helper = new RecoveryHelper();
                        }

                        start = System.currentTimeMillis();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),coding));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (line.startsWith(M3U_EXTINF)) {
                                track = line;
                                item = null;
                            } else {
                                // Not start from # - images, resolutions e.t.c
                                if (track != null && item == null && !line.startsWith("#")) {
                                    item = line;
                                }
                            }
                            if (track != null && item != null) {
                                PlaylistRecord newRec = new PlaylistRecord(track, item);
                                newRec.mIDGroup = currentGroupID;
                                if (newRec.isCorrect() && !newRec.mGroupTitle.equals("")) {
                                    Long mGroupID = getIDGroup(newRec.mGroupTitle);
                                    if (mGroupID == null) {
                                        // A new title takes the next negative id, as in the XSPF
                                        // handler: -1, -2, and so on.
                                        currentGroupID--;
                                        mGroupID = currentGroupID;
                                        currentGroup = new GroupPlaylist(newRec.mGroupTitle, mGroupID);
                                        mGroups.add(currentGroup);
                                    }
                                    newRec.mIDGroup = mGroupID;
                                }
                                if (inDB)
                                    helper.recovery(newRec);
                                // Counted before the isValid check, so icons of rejected records
                                // also set this flag.
                                hasExternalIcon = hasExternalIcon || !newRec.mUrlIcon.equals("");
                                if (newRec.isValid())
                                    mPlaylist.add(newRec);
                                track = null;
                                item = null;
                            }
                        }
                        // The recovery map is released only after the whole file has been read,
                        // since every record may need it.
                        reader.close();

                        if (helper != null) {
                            helper.close();
                        }
                        break;
                }
            } catch (Exception e) {
                err = true;
                e.printStackTrace();
            }
        }
        return err;
    }

    /**
     * Returns the position of the record with this id, or 0 when none matches or the list is null,
     * which is the same value as the first position.
     */
    public int getIndexId(long idRecord) {
        if (mPlaylist != null) {
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (mPlaylist.get(i).mID == idRecord)
                    return i;
            }
        }
        return 0;
    }

    /**
     * Compares the lowercased item name with channel exactly as passed; returns -1 when nothing
     * matches.
     */
    public int getIndexChannelName(String channel) {
        if (mPlaylist != null)
            for (int i = 0; i < mPlaylist.size(); i++)
                if (mPlaylist.get(i).mName.toLowerCase().equals(channel))
                    return i;
        return -1;
    }

    // Set filter by group
    public void setFilterGroup(long fGroup, boolean needReload) {
        mFilterGroup = fGroup;
        if (needReload)
            ReadPlaylistFromDB();
    }

    // Set order
    public void setOrder(int order) {
        // Always reloads, unlike the two filter setters.
        mOrder = order;
        ReadPlaylistFromDB();
    }

    // Set filter string
    public void setFilterStr(String filterStr, boolean needReload) {
        mFilterStr = filterStr;
        if (needReload)
            ReadPlaylistFromDB();
    }

    // Updating base parameters of playlist
    public void updateBase() {
        DBHelperData dbHelper = LazyIPTVApplication.getInstance().GetDBHelperData();
        ContentValues cv = new ContentValues();
        cv.put("name", mName);
        cv.put("type", mType);
        cv.put("is_radio", mIsRadio ? 1 : 0);
        cv.put("always_updated", mAlwaysUpdated ? 1 : 0);
        cv.put("url", mUrl);
        cv.put("lastupdate", System.currentTimeMillis());
        cv.put("update_hours", mUpdateHours);
        dbHelper.database.update("playlists", cv, "_id = " + mIdPlaylist, null);
    }

    // Update playlist last update
    public void updateLastupdate() {
        // Stamping the current time restarts the auto-update window checked in LoadPlaylist.
        DBHelperData dbHelper = LazyIPTVApplication.getInstance().GetDBHelperData();
        ContentValues cv = new ContentValues();
        cv.put("lastupdate", System.currentTimeMillis());
        dbHelper.database.update("playlists", cv, "_id = " + mIdPlaylist, null);
    }

    /**
     * Stores the source path in mUrl so reload() can read it again, and then starts the copy,
     * decompress and parse task.
     */
    public synchronized void readFromFile(String srcFilePath) {
        mUrl = srcFilePath;
        mTask = new M3UReadFromFile();
        mTask.execute(srcFilePath);
    }

    /**
     * The download task reports through AfterLoadFromUrl.
     */
    public synchronized void readFromUrl(String url) {
        mUrl = url;
        mTask = new M3UReadFromUrl();
        mTask.execute(url);
    }

    /**
     * Parses clipboard text without recovery and reports through AfterLoadFromUrl.
     */
    public synchronized void readFromClipboard(){
        mTask = new M3UReadFromString();
        mTask.execute(Utils.GetClipboardText());
    }

    /**
     * Only a RUNNING task counts; a task that is still PENDING or already finished reports false.
     */
    public boolean isLoading() {
        return mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    public void cancelCurrentTask(){
        if (mTask != null && mTask.getStatus()== AsyncTask.Status.RUNNING)
            mTask.cancel(true);
    }

    /**
     * Repeats the load from the stored source; other playlist types do nothing here.
     */
    public void reload() {
        switch (mType) {
            case LazyIPTVConstants.TYPE_PLAYLIST_FILE:
                readFromFile(mUrl);
                break;
            case LazyIPTVConstants.TYPE_PLAYLIST_URL:
                readFromUrl(mUrl);
                break;
        }
    }

    /**
     * Sets the header fields and then saves the items under them.
     */
    public long save(int type, String name, boolean alwaysUpdated, boolean isRadio, int updateHours) {
        mType = type;
        mName = name;
        mAlwaysUpdated = alwaysUpdated;
        mIsRadio = isRadio;
        mUpdateHours = updateHours;
        return save();
    }

    /**
     * Does nothing, and returns the current id (0 for a new playlist), when the name is empty or
     * there are no items.
     */
    public synchronized long save() {
        if (!mName.equals("") && mPlaylist.size() > 0) {
            // Items are deleted and inserted again with new ids, so history rows and start page
            // entries of type 7 are remembered by item name first. Example: "News 1" had id 40 and
            // is inserted as 75, so history rows pointing to 40 are changed to 75. When names
            // repeat, the last id read wins.
            HashMap<String, Long> changeHistory = new HashMap<>();
            HashMap<String, Long> changeStartpage = new HashMap<>();
            Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery("SELECT pi.name, h.id_playlist_item FROM history h, playlist_items pi, playlists p WHERE h.id_playlist_item=pi._id AND pi.id_playlist=p._id AND p._id=" + mIdPlaylist, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                changeHistory.put(cursor.getString(0), cursor.getLong(1));
                cursor.moveToNext();
            }
            cursor.close();
            cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery("SELECT pi.name, s.data FROM startpage s, playlist_items pi, playlists p WHERE s.type_rec=7 AND s.data=pi._id AND pi.id_playlist=p._id AND p._id=" + mIdPlaylist, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                changeStartpage.put(cursor.getString(0), cursor.getLong(1));
                cursor.moveToNext();
            }
            cursor.close();

            SQLiteDatabase database = LazyIPTVApplication.getInstance().GetDBHelperData().database;
            try {
                // Deletes and inserts commit together; an exception leaves the transaction
                // unmarked, so endTransaction rolls it back, and the error is only printed.
                database.beginTransaction();

                DBHelperData dbHelper = LazyIPTVApplication.getInstance().GetDBHelperData();
                //Create base records in database
                if (mIdPlaylist == 0)
                    mIdPlaylist = dbHelper.InsertPlaylist(mName, mType, mUrl, mAlwaysUpdated, mIsRadio, System.currentTimeMillis(), mUpdateHours);

                //Save changes
                dbHelper.DeletePlaylistItems(mIdPlaylist);
                for (int i = 0; i < mGroups.size(); i++) {
                    GroupPlaylist group = mGroups.get(i);
                    // Only groups created while parsing (negative ids) are inserted; their
                    // database ids are kept for getIDGroupDB.
                    if (group.mIDGroup < 0)
                        group.mIDGroupDB = dbHelper.InsertPlaylistGroup(mIdPlaylist, group.mName);
                }
                for (int i = 0; i < mPlaylist.size(); i++) {
                    PlaylistRecord record = mPlaylist.get(i);
                    long idGroup = record.mIDGroup;
                    // Negative ids are mapped to database ids; positive database ids and 0 pass
                    // through unchanged.
                    if (record.mIDGroup < 0)
                        idGroup = getIDGroupDB(record.mIDGroup);
                    record.mID = dbHelper.InsertPlaylistItem(mIdPlaylist, record.mBaseIDChannel, record.mName, record.mUrl, record.mUrlIcon, record.mIDBookmarkFolder, idGroup, record.mTvgShift, record.mParentalControl);
                    if (changeHistory.containsKey(record.mName)) {
                        Long idChangeHistory = changeHistory.get(record.mName);
                        LazyIPTVApplication.getInstance().GetDBHelperData().database.execSQL("UPDATE history SET id_playlist_item=" + record.mID + " WHERE id_playlist_item=" + idChangeHistory);
                    }
                    if (changeStartpage.containsKey(record.mName)) {
                        Long idChangeStartpage = changeStartpage.get(record.mName);
                        LazyIPTVApplication.getInstance().GetDBHelperData().database.execSQL("UPDATE startpage SET data=" + record.mID + " WHERE data=" + idChangeStartpage);
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
            // Runs even when the transaction was rolled back.
            updateLastupdate();
        }
        return mIdPlaylist;
    }


    // Group of playlist

    class GroupPlaylist {
        /**
         * mIDGroup is either a negative temporary id from parsing or the database _id when read
         * from the table; mIDGroupDB is set only by save().
         */
        String mName;
        long mIDGroup;
        long mIDGroupDB;

        public GroupPlaylist(String group, long idGroup) {
            mName = group;
            mIDGroup = idGroup;
            mIDGroupDB = 0;
        }
    }

    // Event handlers

    public void eventAfterLoadFile(boolean err) {
        if (onLoadPlaylist != null)
            onLoadPlaylist.AfterLoadFromFile(err);
    }

    public void eventAfterLoadUrl(boolean err) {
        if (onLoadPlaylist != null)
            onLoadPlaylist.AfterLoadFromUrl(err);
    }

    public void eventBeforeLoad() {
        if (onLoadPlaylist != null)
            onLoadPlaylist.BeforeLoad();
    }


    /**
     * BeforeLoad fires from onPreExecute on the main thread before a task starts. The err flags
     * are true on failure, matching parceFile's return value.
     */
    public interface OnLoadPlaylist {
        void AfterLoadFromFile(boolean err);

        void AfterLoadFromUrl(boolean err);

        void AfterLoadFromDB();

        void BeforeLoad();
    }

    // Read from playlist to string
    class M3UReadFromString extends AsyncTask<String, Void, Boolean> {
        String tmpFile;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean err = false;
            try {
                // parceFile's result is kept, so an unknown format still reports no error.
                Utils.writeToFile(params[0], tmpFile);
                err = parceFile(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + tmpFile, false);
            } catch (Exception e) {
                err = true;
            }
            return err;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs before doInBackground, so the lists are empty before parceFile
            // starts appending to them.
            mPlaylist.clear();
            mGroups.clear();
            // Set here because doInBackground and onPostExecute both read this name.
            tmpFile = "playlist.tmp";
            eventBeforeLoad();
        }

        @Override
        protected void onPostExecute(Boolean err) {
            super.onPostExecute(err);
            eventAfterLoadUrl(err);
            new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + tmpFile).delete();
        }
    }

    // Read from playlist file
    class M3UReadFromFile extends AsyncTask<String, Void, Boolean> {
        String tmpFile;

        @Override
        protected Boolean doInBackground(String... srcFile) {
            Boolean err = false;
            try {

                // Copy file to tmp
                Context context = LazyIPTVApplication.getInstance().getApplicationContext();
                Utils.copyFile(new File(srcFile[0]), new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + "tmp.loading"));
                // Decompress file
                Utils.Decompress("tmp.loading", "playlist.xml", LazyIPTVConstants.MASK_PLAYLIST);
                err = parceFile(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + "playlist.xml", true);
            } catch (Exception e) {
                err = true;
            }
            return err;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mPlaylist.clear();
            mGroups.clear();
            tmpFile = "playlist.xml";
            eventBeforeLoad();
        }

        @Override
        protected void onPostExecute(Boolean err) {
            super.onPostExecute(err);
            // Parsed groups have new ids, so any earlier group filter is reset to all groups.
            mFilterGroup = 0l;
            eventAfterLoadFile(err);
            // Removes the decompressed copy once listeners have been told.
            new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + tmpFile).delete();
        }
    }


    // Read from playlist URL
    class M3UReadFromUrl extends AsyncTask<String, Void, Boolean> {
        String tmpFile;

        @Override
        protected Boolean doInBackground(String... url) {
            boolean err = false;
            try {
                // Download file
                Context context = LazyIPTVApplication.getInstance().getApplicationContext();
                Utils.downloadFromUrl(context, url[0], "tmp.loading");
                // Decompress file
                Utils.Decompress("tmp.loading", tmpFile, LazyIPTVConstants.MASK_PLAYLIST);
                // Parce new file
                err = parceFile(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + tmpFile, true);
            } catch (Exception e) {
                err = true;
                e.printStackTrace();
            }
            return err;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mPlaylist.clear();
            mGroups.clear();
            tmpFile = "playlist.xml";
            eventBeforeLoad();
        }

        @Override
        protected void onPostExecute(Boolean err) {
            super.onPostExecute(err);
            // Group ids change on reparse, so the filter falls back to all groups.
            mFilterGroup = 0l;
            eventAfterLoadUrl(err);
            deleteTmpFile();
        }

        /**
         * onPostExecute does not run after a cancel, so cleanup is repeated here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            deleteTmpFile();
        }

        /**
         * Deletes the decompressed file only when it exists.
         */
        private void deleteTmpFile(){
            File temp = new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + tmpFile);
            if (temp.exists())
                temp.delete();
        }
    }

}
