/*
 * Serves a read-only search of the TV programme database by programme title through a content URI
 * of the form show/{source}/{day}/{sort}. query joins the programme, source and channel tables,
 * filters titles with the selection text, and narrows the result by the source id and day code
 * taken from the path before ordering it. The returned cursor is registered for change
 * notifications on the base show URI. insert, update and delete change nothing and return null or
 * 0.
 */
package com.seltelor.iptw;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.List;

public class ContentProviderFindShow extends ContentProvider {
    // Authority
    static final String AUTHORITY = "com.seltelor.providers.fine";

    /**
     * Code the matcher returns for a matching search URI; any other URI yields NO_MATCH.
     */
    final static int URI_BASE = 1;
    static final String PATH = "show";

    public static final String FINDSHOW_CONTENT = "content://" + AUTHORITY + "/" + PATH;
    public static final Uri FINDSHOW_CONTENT_URI = Uri.parse(FINDSHOW_CONTENT);
    static final String FINDSHOW_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + PATH;
    static final String CONTACT_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + PATH;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Matches exactly three numeric segments after "show"; in show/3/1/0 segment 1 is the
        // source, 2 the day code and 3 the sort code.
        uriMatcher.addURI(AUTHORITY, PATH+"/#/#/#", URI_BASE);
    }

    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss:SSSS");

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Only matching URIs report the directory MIME type; anything else gets null.
     */
    @Override
    public String getType(Uri uri) {
        String contentType;
        switch (uriMatcher.match(uri)) {
            case URI_BASE:
                contentType = FINDSHOW_CONTENT_TYPE;
                break;
            default:
                contentType = null;
        }
        return contentType;
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor mCursor = null;
        // An empty search text skips the query and returns a null cursor.
        if (!selection.equals("")) {
            switch (uriMatcher.match(uri)) {
                case URI_BASE:
                    List<String> segments = uri.getPathSegments();
                    // The day column is SQLite's %w weekday of time_start (0 is Sunday) in local
                    // time; segment 1 equal to "0" leaves the source unrestricted, otherwise it is
                    // appended as p.id_source.
                    StringBuffer query = new StringBuffer(
                            "SELECT p._id, " +
                                    "strftime('%w', datetime(p.time_start/1000, 'unixepoch', 'localtime')) day, "+
                                    "s.name name_source, " +
                                    "c.name name_channel, " +
                                    "p.time_start, p.time_end, p.title, p.desc, p.category, " +
                                    "c.base_id_channel, " +
                                    "c._id tvchannel_uid, "+
                                    "s.shift "+
                                    "FROM tvprogram_program p, " +
                                    "tvprogram_source s, " +
                                    "tvprogram_channels c " +
                                    "WHERE p.id_source=c.id_source AND p.id_channel=c.id_channel AND p.id_source=s._id AND " +
                                    Utils.getFixedCaseExpression("p.title", selection)
                    );

                    // Ограничение по источнику
                    if ( !segments.get(1).equals("0")) query.append(" AND p.id_source=" + segments.get(1));

                    //Ограничение по дням
                    if ( segments.get(2).equals("0")){
                        // Day code "0" bounds time_start from getStartOfDayInc(now, -1) to
                        // getEndOfDay of that value; codes "2" and "3" repeat this with +1 and +2,
                        // and "1" uses the current-day helpers.
                        long timeMillis = UtilsTime.getStartOfDayInc(System.currentTimeMillis(), -1);
                        query.append(" AND p.time_start>=" + timeMillis + " AND p.time_start<=" + UtilsTime.getEndOfDay(timeMillis));
                    }
                    else if( segments.get(2).equals("1")){
                        query.append(" AND p.time_start>=" + UtilsTime.getStartOfCurrentDay() +" AND p.time_start<=" + UtilsTime.getEndOfCurrentDay());
                    }
                    else if ( segments.get(2).equals("2") ) {
                        long timeMillis = UtilsTime.getStartOfDayInc(System.currentTimeMillis(), +1);
                        query.append(" AND p.time_start>=" + timeMillis + " AND p.time_start<=" + UtilsTime.getEndOfDay(timeMillis));
                    }
                    else if ( segments.get(2).equals("3") ){
                        long timeMillis = UtilsTime.getStartOfDayInc(System.currentTimeMillis(), + 2 );
                        query.append(" AND p.time_start>=" + timeMillis + " AND p.time_start<=" + UtilsTime.getEndOfDay(timeMillis));
                    }
                    else if ( segments.get(2).equals("4") ){
                        // Code "4" keeps programmes whose start is before now and "5" those
                        // starting after now; any other code adds no time bound.
                        query.append(" AND p.time_start<" + System.currentTimeMillis());
                    }
                    else if ( segments.get(2).equals("5") ){
                        query.append(" AND p.time_start>" + System.currentTimeMillis());
                    }

                    // Positional ordering: column 5 is p.time_start and column 4 is name_channel,
                    // so sort code "0" orders by start time and anything else by channel name,
                    // then start time.
                    query.append(" ORDER BY ");
                    if ( segments.get(3).equals("0") ){
                        query.append("5");
                    }
                    else {
                        query.append("4,5");
                    }
                    mCursor = LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database.rawQuery(query.toString(), null);
                    // Registers the cursor for change notifications on the base URI, whatever
                    // segments the query URI carried.
                    mCursor.setNotificationUri(getContext().getContentResolver(), FINDSHOW_CONTENT_URI);
                    break;
                default: {
                    // A non-matching URI throws only when the selection is non-empty; with an
                    // empty selection the method returns null instead.
                    throw new IllegalArgumentException("Wrong URI: " + uri);
                }
            }
        }

        return mCursor;
    }
}
