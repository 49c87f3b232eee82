/*
 * Fetches an XMLTV programme guide for one source, from its URL or a local file, and loads its
 * channels and programmes into the TV-program database. StartDownload queues an intent for this
 * service. onHandleIntent marks the source as running, which turns the database lock on, then
 * stores the data as "<id>.loading" and hands off to parseFile. parseFile decompresses that file
 * to "<id>.xml", replaces the source's programmes and streams the XML through the nested SAX
 * handler in one transaction. setStatusTVProgram records each outcome in tvprogram_source, sets or
 * clears the lock and broadcasts a refresh.
 */
package com.seltelor.iptw;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okio.BufferedSink;
import okio.Okio;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EPGServiceDownload extends IntentService {

    /**
     * Both suffixes are appended to the source id to name files in the app files directory, so
     * "7.xml" holds the unpacked guide of source 7.
     */
    public static final String EXT_XML = ".xml";
    /**
     * The raw download or copied local file is stored under this suffix until parseFile unpacks
     * it.
     */
    public static final String EXT_COMPRESSED = ".loading";

    /**
     * An empty file string means download from the source's stored URL; otherwise file is a local
     * path to copy. With a connection but the lock already on, nothing happens and no message is
     * shown.
     */
    public static void StartDownload(final Long idSource, String file) {
        final Context context = LazyIPTVApplication.getInstance();
        if (Utils.hasInternetConnection(context)) {
            if (!LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked()) {
                context.startService(
                        new Intent(context, EPGServiceDownload.class)
                                .putExtra("id_source", idSource)
                                .putExtra("file", file)
                );
            }
        } else {
            Utils.ShowToast(R.string.error_connection, context);
        }
    }

    /**
     * Precondition: "<id>.loading" exists in the files directory. Deleting the old programmes and
     * inserting the new ones share one transaction, so an exception anywhere rolls everything back
     * and the previous guide stays.
     */
    private void parseFile(long idSource) {
        Context context = getApplicationContext();
        boolean error = false;
        SQLiteDatabase mDb = LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database;
        try {
            mDb.beginTransactionNonExclusive();
            // Any failure here throws into the catch below, so the source is marked as an error
            // and nothing is deleted.
            Utils.Decompress(
                    idSource + EXT_COMPRESSED,
                    idSource + EXT_XML,
                    LazyIPTVConstants.MASK_XMLTV);

            LazyIPTVApplication.getInstance().GetDBHelperTVProgram().DeleteProgram(idSource);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            SAXParserEPG handler = new SAXParserEPG(idSource, mDb);

            FileInputStream fileInputStream = new FileInputStream(context.getFileStreamPath(idSource + EXT_XML));
            BufferedInputStream bis = new BufferedInputStream(fileInputStream);
            BufferedReader buf = new BufferedReader(new InputStreamReader(bis, "UTF-8"), 8 * 1024);
            InputSource inStream = new InputSource(buf);
            inStream.setEncoding("UTF-8");

            saxParser.parse(inStream, handler);
            // Marked successful only after the whole document parsed; a SAX error midway leaves
            // the transaction uncommitted.
            mDb.setTransactionSuccessful();
            bis.close();
            // The unpacked XML is removed only on success.
            context.getFileStreamPath(idSource + EXT_XML).delete();

        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        } finally {
            mDb.endTransaction();
            // Sent in finally, so listeners refresh on failure too.
            LazyIPTVApplication.getInstance().sendBroadcast(new Intent(LazyIPTVConstants.BROADCAST_TVPROGRAM_REFRESH));
        }

        if (error) {
            setStatusTVProgram(idSource, LazyIPTVConstants.TVPROGRAM_STATUS_ERROR, 0L, 0L);
        } else {
            // The earliest and latest programme start times are stored as the source's time_start
            // and time_end; time_end is the latest start, not the latest stop.
            Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database.rawQuery("SELECT min(time_start),max(time_start) FROM tvprogram_program WHERE id_source=" + idSource, null);
            if (cursor.moveToFirst()) {
                // A current time in milliseconds as lastupdate marks success, as opposed to the
                // status constants, and also clears the lock.
                setStatusTVProgram(idSource, System.currentTimeMillis(), cursor.getLong(0), cursor.getLong(1));
            } else {
                setStatusTVProgram(idSource, System.currentTimeMillis(), 0L, 0L);
            }
            cursor.close();
        }
    }

    public EPGServiceDownload() {
        // The name labels the worker thread that runs onHandleIntent.
        super("lazyiptvepg");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Checked again because an intent queued before another update set the lock is dropped
        // here.
        if (!LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked()) {
            // A missing id extra yields -1.
            final Long idSource = intent.getLongExtra("id_source", -1L);
            String file = intent.getStringExtra("file");

            LazyIPTVApplication.getInstance();
            // Setting the running status turns the lock on; every later path must store another
            // status to clear it.
            setStatusTVProgram(idSource, LazyIPTVConstants.TVPROGRAM_STATUS_RUN, 0L, 0L);
            if (file.equals("")) { // no local file given: download from the source URL
                // Falls back to an empty URL when the source row is missing.
                String urlEPG = Utils.GetSQLResultString(LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database, "SELECT url FROM tvprogram_source WHERE _id=" + idSource, "");
                try {
                    OkHttpClient client = new OkHttpClient();
                    client.setConnectTimeout(LazyIPTVConstants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
                    client.setReadTimeout(LazyIPTVConstants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
                    Request request = new Request.Builder().url(urlEPG).build();
                    // enqueue returns at once and the call runs on an OkHttp thread, so
                    // onHandleIntent finishes before the download; the callbacks, not this method,
                    // set the final status and run parseFile.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            setStatusTVProgram(idSource, LazyIPTVConstants.TVPROGRAM_STATUS_ERROR, 0L, 0L);
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            if (response.isSuccessful()) {
                                // A leftover file from an earlier attempt is removed before
                                // writing.
                                File f = new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + String.valueOf(idSource) + EXT_COMPRESSED);
                                if (f.exists()) {
                                    f.delete();
                                }
                                BufferedSink sink = Okio.buffer(Okio.sink(f));
                                // Copies the entire response body into the file.
                                sink.writeAll(response.body().source());
                                sink.close();
                                // An empty body counts as an error and parseFile is not called.
                                if (f.length() > 0) {
                                    parseFile(idSource);
                                } else {
                                    setStatusTVProgram(idSource, LazyIPTVConstants.TVPROGRAM_STATUS_ERROR, 0L, 0L);
                                }
                            } else {
                                // The body of a failed response is closed to release the
                                // connection.
                                response.body().close();
                                setStatusTVProgram(idSource, LazyIPTVConstants.TVPROGRAM_STATUS_ERROR, 0L, 0L);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    setStatusTVProgram(idSource, LazyIPTVConstants.TVPROGRAM_STATUS_ERROR, 0L, 0L);
                }
            } else {
                try {
                    // A copy failure is only logged; parseFile then runs on whatever is in place
                    // and records its own outcome.
                    Utils.copyFile(new File(file), new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + idSource + EXT_COMPRESSED));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                parseFile(idSource);
            }
        }
    }

    /**
     * lastupdate doubles as status: the running constant, the error constant, or a completion time
     * in milliseconds. All values are longs concatenated into the SQL. Only the running constant
     * sets the lock; any other value clears it.
     */
    public void setStatusTVProgram(long idSource, long lastupdate, long timeStart, long timeEnd) {
        LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database.execSQL("UPDATE tvprogram_source SET lastupdate=" + lastupdate + ",time_start=" + timeStart + ",time_end=" + timeEnd + " WHERE _id=" + idSource);
        // lastupdate of -1 marks an update in progress
        if (lastupdate == LazyIPTVConstants.TVPROGRAM_STATUS_RUN) {
            LazyIPTVApplication.getInstance().GetDBHelperTVProgram().LockOn();
        } else {
            LazyIPTVApplication.getInstance().GetDBHelperTVProgram().LockOff();
        }
        LazyIPTVApplication.getInstance().sendBroadcast(new Intent(LazyIPTVConstants.BROADCAST_TVPROGRAM_REFRESH));
    }

    /**
     * Keeps a stack of element type codes that mirrors the open XML elements. characters appends
     * text to a field of the current channel or programme according to the top code, and closing a
     * channel or programme element inserts one row and resets the shared buffer object.
     */
    public class SAXParserEPG extends DefaultHandler {

        private static final int TYPE_XML_UNUSED = 0;
        private static final int TYPE_XML_CHANNEL = 1;
        private static final int TYPE_XML_CHANEL_DISPLAYNAME = 2;
        private static final int TYPE_XML_CHANEL_ICON = 3;
        private static final int TYPE_XML_PROGRAMM = 4;
        private static final int TYPE_XML_PROGRAMM_TITLE = 5;
        private static final int TYPE_XML_PROGRAMM_CATEGORY = 6;
        private static final int TYPE_XML_PROGRAMM_DESCRIPTION = 7;

        /**
         * Count channel and programme elements closed during the parse.
         */
        long items = 0;
        long programItems = 0;
        long mIDSource;
        SQLiteStatement insertChannelStatement;
        SQLiteStatement insertProgramStatement;

        /**
         * Single reusable buffers created in startDocument, as is curXmlElements, so the other
         * callbacks depend on startDocument running first.
         */
        Channel channel;
        Program program;
        Stack<Integer> curXmlElements;
        DBHelperChannels dbHelperChannels;
        SQLiteDatabase mDb;

        /**
         * The zoned form reads a 14-digit stamp, a space and an offset such as "+0100"; the plain
         * form uses the device default time zone.
         */
        SimpleDateFormat playlistDateFormatterWithZone = new SimpleDateFormat("yyyyMMddHHmmss Z");
        SimpleDateFormat playlistDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

        public SAXParserEPG(long idsource, SQLiteDatabase db) {
            super();
            mIDSource = idsource;
            mDb = db;
            // Compiled once per parse and rebound for every row.
            insertChannelStatement = mDb.compileStatement("INSERT INTO tvprogram_channels (id_source,id_channel,name,name_low,icon,base_id_channel) VALUES (?,?,?,?,?,?)");
            insertProgramStatement = mDb.compileStatement("INSERT INTO tvprogram_program (id_source,id_channel,title,category,desc,time_start,time_end) VALUES (?,?,?,?,?,?,?)");
        }

        // External entities are never loaded
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // Any external entity is replaced with empty text, so parsing continues without it.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // Text outside any element is dropped.
            if (curXmlElements.empty()) {
                return;
            }
            // SAX may split one element's text over several calls, so pieces are appended. Text
            // inside unrecognised elements, even nested in a title, is dropped because their code
            // sits on top.
            switch (curXmlElements.peek()) {
                case TYPE_XML_CHANEL_DISPLAYNAME:
                    channel.name += new String(ch, start, length);
                    break;
                case TYPE_XML_PROGRAMM_TITLE:
                    program.title += new String(ch, start, length);
                    break;
                case TYPE_XML_PROGRAMM_CATEGORY:
                    program.category += new String(ch, start, length);
                    break;
                case TYPE_XML_PROGRAMM_DESCRIPTION:
                    program.desc += new String(ch, start, length);
                    break;
            }
        }

        @Override
        public void endDocument() {
            ;
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // The top code is the element now closing; it is checked before the pop removes it.
            if (!curXmlElements.empty()) {
                if (curXmlElements.peek() == TYPE_XML_CHANNEL) {
                    items++;
                    // The channel is inserted, then reset so the next channel starts empty.
                    channel.insertIntoDB();
                    channel.empty();
                } else if (curXmlElements.peek() == TYPE_XML_PROGRAMM) {
                    programItems++;
                    program.insertIntoDB();
                    program.empty();
                }
            }
            curXmlElements.pop();
        }

        @Override
        public void startDocument() throws SAXException {
            channel = new Channel();
            program = new Program();
            curXmlElements = new Stack<Integer>();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // The factory is namespace-aware, so localName carries the unprefixed name; matching
            // ignores case.
            if (localName.equalsIgnoreCase("channel")) {
                curXmlElements.push(TYPE_XML_CHANNEL);
                if (attributes != null) {
                    channel.id = attributes.getValue("id");
                }
            } else if (localName.equalsIgnoreCase("display-name")) {
                curXmlElements.push(TYPE_XML_CHANEL_DISPLAYNAME);
            } else if (localName.equalsIgnoreCase("icon")) {
                curXmlElements.push(TYPE_XML_CHANEL_ICON);
                if (attributes != null) {
                    channel.icon = attributes.getValue("src");
                }
            } else if (localName.equalsIgnoreCase("programme")) {
                // start and stop stay strings until insertIntoDB parses them.
                if (attributes != null) {
                    program.channel_id = attributes.getValue("channel");
                    program.timeStart = attributes.getValue("start");
                    program.timeEnd = attributes.getValue("stop");
                }
                curXmlElements.push(TYPE_XML_PROGRAMM);
            } else if (localName.equalsIgnoreCase("title")) {
                // title, desc and category are taken as programme fields wherever they appear.
                curXmlElements.push(TYPE_XML_PROGRAMM_TITLE);
            } else if (localName.equalsIgnoreCase("desc")) {
                curXmlElements.push(TYPE_XML_PROGRAMM_DESCRIPTION);
            } else if (localName.equalsIgnoreCase("category")) {
                // The last category of a programme is kept.
                program.category = "";
                curXmlElements.push(TYPE_XML_PROGRAMM_CATEGORY);
            } else {
                // Unknown elements are still pushed so each endElement has a matching pop.
                curXmlElements.push(TYPE_XML_UNUSED);
            }
        }

        /**
         * Holds the text and attributes of the programme being read; flagTVshort is read from the
         * settings once, when the handler starts the document.
         */
        class Program {
            String channel_id;
            String title;
            String category;
            String desc;
            String timeStart;
            String timeEnd;
            boolean flagTVshort;

            public Program() {
                empty();
                flagTVshort = LazyIPTVApplication.getInstance().GetSettings().TvShort;
            }

            public void empty() {
                channel_id = "";
                title = "";
                category = "";
                desc = "";
                timeStart = "";
                timeEnd = "";
            }

            public void insertIntoDB() {
                try {
                    insertProgramStatement.bindLong(1, mIDSource);
                    insertProgramStatement.bindString(2, channel_id);
                    insertProgramStatement.bindString(3, title);
                    // With the short-guide setting on, category and description are stored as
                    // empty strings.
                    if (flagTVshort) {
                        insertProgramStatement.bindString(4, "");
                        insertProgramStatement.bindString(5, "");
                    } else {
                        insertProgramStatement.bindString(4, category);
                        insertProgramStatement.bindString(5, desc);
                    }
                    // A time that fails to parse skips this programme's insert; the error is
                    // logged and parsing goes on, with the next insert rebinding every column.
                    insertProgramStatement.bindLong(6, parseTime(timeStart));
                    insertProgramStatement.bindLong(7, parseTime(timeEnd));
                    insertProgramStatement.execute();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // times longer than 14 characters carry a zone offset
            public Long parseTime(String strTime) throws ParseException {
                // A missing start or stop attribute leaves the field empty and is stored as 0.
                if (strTime.equals("")) {
                    return 0L;
                }
                // A stamp with " +0100" appended is 20 characters and takes the zoned format; a
                // bare 14-digit stamp takes the plain one.
                if (strTime.length() > 14) {
                    return playlistDateFormatterWithZone.parse(strTime).getTime();
                } else {
                    return playlistDateFormatter.parse(strTime).getTime();
                }
            }
        }

        /**
         * Holds the id, display name and icon of the channel being read.
         */
        class Channel {
            String id;
            String name;
            String icon;

            public Channel() {
                empty();
                // Sets the outer handler's channel helper used by insertIntoDB.
                dbHelperChannels = LazyIPTVApplication.getInstance().GetDBHelperChannels();
            }

            public void empty() {
                id = "";
                name = "";
                icon = "";
            }

            public void insertIntoDB() {
                insertChannelStatement.bindLong(1, mIDSource);
                insertChannelStatement.bindString(2, id);
                insertChannelStatement.bindString(3, name);
                // name_low is the name lowercased in the default locale.
                insertChannelStatement.bindString(4, name.toLowerCase());
                // Every "_48" in the icon URL becomes "_96", so "logo_48.png" is stored as
                // "logo_96.png".
                insertChannelStatement.bindString(5, icon.replace("_48","_96"));
                // base_id_channel is looked up by display name through the channel helper.
                insertChannelStatement.bindString(6, dbHelperChannels.getBaseIDChannel(name));
                insertChannelStatement.execute();
            }
        }
    }


}
