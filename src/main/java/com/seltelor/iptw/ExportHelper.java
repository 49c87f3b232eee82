/*
 * Writes playlist rows from the data database to an M3U or XSPF file. The Export* entry points
 * build an SQL query whose first three columns are item name, group or folder name, and URL, and
 * pass it to ExportToFile. ExportToFile chooses the writer by format and adds the file extension,
 * and each writer streams the cursor rows to path/filename in UTF-8. Errors are printed and not
 * passed on, so a caller gets no sign that an export failed.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class ExportHelper {

    // type: 1 - M3U, 2 - XSPF
    public static void ExportToFile(Context ctx, String query, String path, String filename, int type) {

        // A type matching neither format constant writes nothing.
        switch (type) {
            case LazyIPTVConstants.FORMAT_PLAYLIST_M3U:
                try {
                    ExportM3U(ctx, query, path, filename + ".m3u");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case LazyIPTVConstants.FORMAT_PLAYLIST_XSPF:
                try {
                    ExportXSPF(ctx, query, path, filename + ".xspf");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public static void ExportM3U(Context ctx, String query, String path, String filename) throws UnsupportedEncodingException, FileNotFoundException {

        // Opening the file happens before the try, so a missing directory throws
        // FileNotFoundException to ExportToFile, which prints it.
        FileOutputStream fos = new FileOutputStream(path + File.separatorChar + filename);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));

        try {
            writer.append("#EXTM3U");
            writer.flush();

            Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                writer.append("\n");
                // For one row this gives "#EXTINF:-1 group-title="G",Name", then the URL on the
                // next line; the group attribute is left out when column 1 is null or empty.
                writer.append("#EXTINF").append(":-1");
                String groupName = cursor.getString(1);
                if (groupName != null && !groupName.equals(""))
                    writer.append(" group-title=\"").append(cursor.getString(1)).append("\"");
                writer.append(",").append(cursor.getString(0)).append("\n");

                writer.append(cursor.getString(2));
                writer.flush();

                cursor.moveToNext();
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void ExportXSPF(Context ctx, String query, String path, String filename) throws UnsupportedEncodingException, FileNotFoundException {

        FileOutputStream fos = new FileOutputStream(path + File.separatorChar + filename);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));

        try {
            // The XSPF output uses only columns 0 and 2, escaped with htmlEncode, so group and
            // folder names are not written.
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">\n<trackList>");
            writer.flush();

            Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                writer.append("\n\t<track>");
                writer.append("\n\t\t<title>").append(TextUtils.htmlEncode(cursor.getString(0))).append("</title>");
                writer.append("\n\t\t<location>").append(TextUtils.htmlEncode(cursor.getString(2))).append("</location>");
                writer.append("\n\t</track>");
                writer.flush();
                cursor.moveToNext();
            }
            cursor.close();
            writer.append("\n</trackList>\n</playlist>");
            writer.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* Содержимое папки */
    public static void ExportBookmarkFolder(Context ctx, String outFilePath, long FolderID, int formatType) {
        // The file name comes from the folder's name, and column 1 is an empty literal, so the M3U
        // output has no group-title.
        String path = "LazyIPTV-" + LazyIPTVApplication.getInstance().GetDBHelperData().GetFolderName(FolderID);
        StringBuilder sb = new StringBuilder("SELECT");
        sb.append(" p.name, '', p.url FROM playlist_items p WHERE p.");
        sb.append("id_bookmark_folder").append("=").append(String.valueOf(FolderID)).append(" ORDER BY p.name");
        ExportToFile(ctx, sb.toString(), outFilePath, path, formatType);
    }

    /* Все закладки с названиями их папок */
    public static void ExportBookmarkAll(Context ctx, String outFilePath, int formatType) {
        String path = "LazyIPTV-Bookmarks";
        StringBuilder sb = new StringBuilder("SELECT");
        sb.append(" p.name, b.name, p.url FROM playlist_items p, bookmark_folders b WHERE p.");
        // Only items with a folder id above -1 are taken, joined to their folder, whose name
        // becomes the group; ORDER BY 2,1 sorts by folder name, then item name.
        sb.append("id_bookmark_folder").append(">-1");
        sb.append(" AND p.").append("id_bookmark_folder").append("=b._id ORDER BY 2,1");
        ExportToFile(ctx, sb.toString(), outFilePath, path, formatType);
    }

    /* Выбранные элементы по списку id */
    public static void ExportPlaylistID(Context ctx, String outFilePath, String outFileName, String ids, int formatType) {
        StringBuilder sb = new StringBuilder("SELECT p.name, g.name, p.url FROM playlist_items p LEFT OUTER JOIN playlist_groups g ON p.id_group=g._id WHERE p._id");
        // ids is put into the query as it is, so it must be a comma-separated list of numeric ids.
        sb.append(" in (").append(ids).append(") ORDER BY g.name, p.name");
        ExportToFile(ctx, sb.toString(), outFilePath, outFileName, formatType);
    }

    /*Содержимое плейлиста или отдельной его группы*/
    public static void ExportPlaylist(Context ctx, String outFilePath, String outFileName, long ID_Playlist, long ID_Group, int sortType, int formatType) {
        StringBuilder sb = new StringBuilder("SELECT p.name, g.name, p.url FROM playlist_items p LEFT OUTER JOIN playlist_groups g ON p.id_group=g._id WHERE p.id_playlist=");
        sb.append(String.valueOf(ID_Playlist));
        // A group id of 0 or less exports the whole playlist; a positive one limits the export to
        // that group.
        if (ID_Group > 0) {
            sb.append(" AND ").append("p.").append("id_group").append("=").append(String.valueOf(ID_Group));
        }
        sb.append(" ORDER BY ");
        // Natural order follows insertion order by _id; any other sort type sorts by name.
        if (sortType == LazyIPTVConstants.ORDER_NATURAL)
            sb.append("p.").append("_id");
        else
            sb.append("p.").append("name");
        ExportToFile(ctx, sb.toString(), outFilePath, outFileName, formatType);
    }

}
