/*
 * Downloads or copies a wizard file, decompresses it and loads its XML into the wizard database,
 * reporting progress through broadcasts. A started intent carries either a url or a stored id
 * whose url is looked up in the database. Remote urls are fetched with OkHttp into wizard.loading
 * in app storage, local paths are copied there, and both paths end in parceFile. parceFile opens a
 * database transaction, decompresses into wizard.xml and runs the inner SAX handler, which keeps a
 * stack of element codes and the current section to route text into an info header, a playlist
 * record or an EPG record, saving each record when its element closes. A start broadcast comes
 * first; later broadcasts carry a failure state, or a success state with the source id.
 */
package com.seltelor.iptw;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.okhttp.Call;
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

public class WizardDownloadService extends IntentService {

    /**
     * Both names resolve inside getFilesDir: FILE_COMPRESSED holds the raw downloaded or copied
     * bytes, FILE_SOURCE the decompressed XML that is parsed.
     */
    public static final String FILE_SOURCE = "wizard.xml";
    public static final String FILE_COMPRESSED = "wizard.loading";

    public WizardDownloadService() {
        super("lazyiptvwizard");
    }

    /**
     * The url may be an http or ftp address or a local file path; processUrl picks the branch from
     * its prefix.
     */
    public static void startWizard(Context context, String srcUrl) {
        context.startService(new Intent(context, WizardDownloadService.class).putExtra("url", srcUrl));
    }

    /**
     * The id names a stored wizard source whose url is read from the wizard database when the
     * intent is handled.
     */
    public static void startWizard(Context context, long idItem) {
        context.startService(new Intent(context, WizardDownloadService.class).putExtra("id", idItem));
    }

    @Override
    protected void onHandleIntent(Intent i) {

        // The start state is sent before any work, so receivers always see it ahead of the result.
        sendBroadcastWizard(LazyIPTVConstants.STATE_WIZARD_START);

        if (i.hasExtra("url")) {

            // The url extra and urls read from the database by id are both passed as given.
            String strUrl = i.getStringExtra("url");
            processUrl(strUrl);

        }else if (i.hasExtra("id")) {

            // The -1 default is used only if the extra is not stored as a long; getWizarUrl then
            // decides whether a url exists.
            long idWizard = i.getLongExtra("id", -1);
            String strUrl = LazyIPTVApplication.getInstance().GetDBHelperWizard().getWizarUrl(idWizard);

            if (strUrl != null)
                processUrl(strUrl);
            else
                sendBroadcastWizard(LazyIPTVConstants.STATE_WIZARD_FAILURE);

        }else
            sendBroadcastWizard(LazyIPTVConstants.STATE_WIZARD_FAILURE);

    }
    private void processUrl(final String url)
    {
        if (!url.startsWith("http") && !url.startsWith("ftp")) {
            // Если локальный файл, то указанный файл надо скопировать в целевой
            try {
                // Copying into FILE_COMPRESSED lets both branches parse the same file; an
                // exception from the copy lands in the catch below and only a failure state is
                // sent.
                Utils.copyFile(new File(url), new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + FILE_COMPRESSED));
                // The original path, not the copy, is handed on, because it becomes the key used
                // to find an existing source row.
                parceFile(url);
            }catch (Exception e)
            {
                e.printStackTrace();
                sendBroadcastWizard(LazyIPTVConstants.STATE_WIZARD_FAILURE);
            }

        } else {

            // A new client is built per request; both timeouts use the constant as milliseconds.
            OkHttpClient httpClient = new OkHttpClient();

            httpClient.setConnectTimeout(LazyIPTVConstants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
            httpClient.setReadTimeout(LazyIPTVConstants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            final Call call = httpClient.newCall(request);
            // enqueue returns at once and the callbacks run on an OkHttp background thread, so
            // onHandleIntent finishes before the download and parsing happen there.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Connection errors and timeouts end here without touching the cached file.
                    sendBroadcastWizard(LazyIPTVConstants.STATE_WIZARD_FAILURE);
                }

                @Override
                public void onResponse(Response response) throws IOException {

                    // Only a successful response is written and parsed. Any other is a failure.
                    if (response.isSuccessful()) {
                        File fCache= new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + FILE_COMPRESSED);
                        if (fCache.exists())
                        {
                            fCache.delete();
                        }
                        // writeAll copies the whole body into the file, and close flushes it so
                        // the length check below sees the final size.
                        BufferedSink sink = Okio.buffer(Okio.sink(fCache));
                        sink.writeAll(response.body().source());
                        sink.close();

                        // A zero-byte body is reported as a failure instead of being parsed.
                        if (fCache.length() > 0 ) {
                            parceFile(url);
                        }else
                            sendBroadcastWizard(LazyIPTVConstants.STATE_WIZARD_FAILURE);
                    } else {
                        // Closing the unused body releases the connection held by the response.
                        response.body().close();
                        sendBroadcastWizard(LazyIPTVConstants.STATE_WIZARD_FAILURE);
                    }
                }

            });
        }
    }
    private void parceFile(String strUrl) {

        Context c = getApplicationContext();
        // Parsing runs inside one transaction on this database; unless it is marked successful,
        // endTransaction in the finally block rolls it back.
        SQLiteDatabase db = LazyIPTVApplication.getInstance().GetDBHelperWizard().database;
        db.beginTransaction();

        try {

            // DeCompress
            Utils.Decompress(FILE_COMPRESSED, FILE_SOURCE, LazyIPTVConstants.EXT_WIZARD);
            File fWizard = new File(c.getFilesDir() + File.separator + FILE_SOURCE);
            if (fWizard.exists()) {
                // Разбивка документа на записи
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Namespace awareness makes the parser fill localName, which startElement and
                // endElement match on.
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                // The handler's constructor may already delete the old detail rows of this source,
                // inside the open transaction.
                WizardSAXParser wsp = new WizardSAXParser(strUrl);

                // Где наш документ
                BufferedInputStream isXML = new BufferedInputStream(new FileInputStream(c.getFileStreamPath(FILE_SOURCE)));
                // The file is decoded as UTF-8 whatever its XML declaration says, and the input
                // source is told the same.
                BufferedReader reader = new BufferedReader(new InputStreamReader(isXML, "UTF-8"), 8192);
                InputSource inputSource = new InputSource(reader);
                inputSource.setEncoding("UTF-8");
                sp.parse(inputSource, wsp);
                reader.close();
                // Reached only when parsing ran to the end without an exception, so only complete
                // imports are committed.
                db.setTransactionSuccessful();
            }else
            {
                sendBroadcastWizard(LazyIPTVConstants.STATE_WIZARD_FAILURE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sendBroadcastWizard(LazyIPTVConstants.STATE_WIZARD_FAILURE);
        }
        finally {
            // Runs on every path, committing or rolling back depending on whether the transaction
            // was marked successful.
            db.endTransaction();
        }

    }

    /**
     * SAX handler that builds the wizard data as events arrive. mXmlStack holds one code per open
     * element and mCurNodeType remembers the last info, playlist or epg section entered.
     */
    public class WizardSAXParser extends DefaultHandler {

        /**
         * These codes are pushed per element and compared in characters; their values only need to
         * be distinct from each other, which they are.
         */
        private static final int TYPE_XML_UNKNOW            =    0;
        private static final int TYPE_XML_INFO              =    1;
        private static final int TYPE_XML_VERSION           =    2;
        private static final int TYPE_XML_PLAYLIST          =  100;
        private static final int TYPE_XML_EPG               =  200;
        private static final int TYPE_XML_EPG_SHIFT         =  201;
        private static final int TYPE_XML_NAME              =  102;
        private static final int TYPE_XML_DATE              =  101;
        private static final int TYPE_XML_COMMENT           =  103;
        private static final int TYPE_XML_URL               =  104;
        private static final int TYPE_XML_PLAYLIST_SOURCE   =  110;
        private static final int TYPE_XML_PLAYLIST_RADIO    =  112;
        private static final int TYPE_XML_PLAYLIST_UPDATEHOURS =  111;
        private static final int TYPE_XML_GROUP             =  105;

        /**
         * Section codes for mCurNodeType. They are set when a section opens and never reset when
         * it closes, so a name element after a closed playlist still fills the playlist record.
         */
        private static final int TYPE_NODE_NONE             =    0;
        private static final int TYPE_NODE_INFO             =    1;
        private static final int TYPE_NODE_PLAYLIST         =    3;
        private static final int TYPE_NODE_EPG              =    4;

        String          mInfoName,
                        mInfoComment,
                        mInfoVersion,
                        mUrl;
        /**
         * A value above zero means a source row exists; records are attached to it.
         */
        long            mIDSource;
        WizardPlaylistRecord mPlaylistWizardRecord;
        WizardEpgRecord mEpgRecord;
        Stack<Integer>  mXmlStack;
        int             mCurNodeType;

        public WizardSAXParser(long idSource)
        {
            mIDSource = idSource;
        }
        /**
         * For a url already in the database, the source id is reused and its detail rows deleted,
         * so the file's records replace them.
         */
        public WizardSAXParser(String strUrl)
        {
            mUrl = strUrl;
            DBHelperWizard db = LazyIPTVApplication.getInstance().GetDBHelperWizard();
            // Если такой источник уже был, то очистим все его детальные данные
            mIDSource = db.getWizarSourceID(mUrl);
            if (mIDSource > 0)
                db.deleteWizardDetal(mIDSource);
        }

        // External entities are never loaded
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startDocument() throws SAXException {
            // Clears all buffers so text appended in characters starts from empty strings.
            mPlaylistWizardRecord = new WizardPlaylistRecord();
            mEpgRecord = new WizardEpgRecord();
            mXmlStack = new Stack<>();
            mCurNodeType = TYPE_NODE_NONE;

            mInfoVersion = "";
            mInfoName = "";
            mInfoComment = "";
        }
        @Override
        public void endDocument() {
            // Success is broadcast with the source id, which is 0 or less if no source row was
            // found or created.
            Intent i = new Intent(LazyIPTVConstants.BROADCAST_WIZARD_DOWNLOAD).putExtra("id", mIDSource).putExtra("state", LazyIPTVConstants.STATE_WIZARD_SUCCESS);
            getApplicationContext().sendBroadcast(i);
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
            // Names are matched case-insensitively. Only the info, playlist and epg elements
            // change the current section; the others just push their code.
            if (localName.equalsIgnoreCase("info")) {
                mCurNodeType = TYPE_NODE_INFO;
                mXmlStack.push(TYPE_XML_INFO);

            } else if (localName.equalsIgnoreCase("playlist")) {
                mCurNodeType = TYPE_NODE_PLAYLIST;
                mXmlStack.push(TYPE_XML_PLAYLIST);

            } else if (localName.equalsIgnoreCase("epg")) {
                mCurNodeType = TYPE_NODE_EPG;
                mXmlStack.push(TYPE_XML_EPG);

            } else if (localName.equalsIgnoreCase("version")) {
                mXmlStack.push(TYPE_XML_VERSION);
            } else if (localName.equalsIgnoreCase("name")) {
                mXmlStack.push(TYPE_XML_NAME);
            } else if (localName.equalsIgnoreCase("comment")) {
                mXmlStack.push(TYPE_XML_COMMENT);
            } else if (localName.equalsIgnoreCase("url")) {
                mXmlStack.push(TYPE_XML_URL);
            } else if (localName.equalsIgnoreCase("date")) {
                mXmlStack.push(TYPE_XML_DATE);

            } else if (localName.equalsIgnoreCase("source")) {
                mXmlStack.push(TYPE_XML_PLAYLIST_SOURCE);
            } else if (localName.equalsIgnoreCase("update_hours")) {
                mXmlStack.push(TYPE_XML_PLAYLIST_UPDATEHOURS);
            } else if (localName.equalsIgnoreCase("group")) {
                mXmlStack.push(TYPE_XML_GROUP);
            } else if (localName.equalsIgnoreCase("radio")) {
                mXmlStack.push(TYPE_XML_PLAYLIST_RADIO);
            } else if (localName.equalsIgnoreCase("shift")) {
                mXmlStack.push(TYPE_XML_EPG_SHIFT);
            } else
                mXmlStack.push(TYPE_XML_UNKNOW);

        }

        /**
         * The top of the stack is the element now closing.
         */
        public void endElement(String uri, String localName, String name) throws SAXException {
            if(!mXmlStack.empty()) {
                if (mXmlStack.peek() == TYPE_XML_INFO) {
                    DBHelperWizard db = LazyIPTVApplication.getInstance().GetDBHelperWizard();
                    // An existing source gets its version, name and comment updated; otherwise a
                    // new row is inserted and its returned id is kept for the records that follow.
                    if (mIDSource > 0)
                        db.updateWizardSourceDate(mIDSource, mInfoVersion, mInfoName, mInfoComment);
                    else
                        mIDSource = db.insertWizardSource(mInfoVersion, mInfoName, mUrl, mInfoComment, System.currentTimeMillis());
                } else if (mXmlStack.peek() == TYPE_XML_PLAYLIST) {
                    // Перенесем запись в БД, если есть id
                    if (mIDSource > 0)
                        mPlaylistWizardRecord.insertIntoDB(mIDSource);
                    mPlaylistWizardRecord.empty();
                } else if (mXmlStack.peek() == TYPE_XML_EPG) {
                    // EPG records are inserted without checking the id.
                    mEpgRecord.insertIntoDB(mIDSource);
                    mEpgRecord.empty();
                }
            }
            // Each startElement pushes exactly one entry, so this pop always matches the element
            // being closed.
            mXmlStack.pop();
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if(!mXmlStack.empty()) {

                switch (mXmlStack.peek().intValue()) {

                    case TYPE_XML_VERSION :
                        mInfoVersion += new String(ch, start, length);
                        break;

                    case TYPE_XML_NAME :
                        switch (mCurNodeType) {
                            case TYPE_NODE_INFO:
                                mInfoName += new String(ch, start, length);
                                break;
                            case TYPE_NODE_PLAYLIST:
                                mPlaylistWizardRecord.mName += new String(ch, start, length);
                                break;
                            case TYPE_NODE_EPG:
                                mEpgRecord.mName += new String(ch, start, length);
                                break;
                        }
                        break;

                    case TYPE_XML_DATE:
                        switch (mCurNodeType) {
                            case TYPE_NODE_PLAYLIST:
                                mPlaylistWizardRecord.mDate += new String(ch, start, length);
                                break;
                            case TYPE_NODE_EPG:
                                mEpgRecord.mDate += new String(ch, start, length);
                                break;
                        }
                    break;

                    case TYPE_XML_COMMENT:
                        switch (mCurNodeType) {
                            case TYPE_NODE_INFO:
                                mInfoComment += new String(ch, start, length);
                                break;
                            case TYPE_NODE_PLAYLIST:
                                mPlaylistWizardRecord.mComment += new String(ch, start, length);
                                break;
                            case TYPE_NODE_EPG:
                                mEpgRecord.mComment += new String(ch, start, length);
                                break;
                        }
                        break;

                    case TYPE_XML_URL:
                        // Any url outside a playlist section, including one inside info, goes to
                        // the EPG record.
                        if (mCurNodeType == TYPE_NODE_PLAYLIST)
                            mPlaylistWizardRecord.mUrl += new String(ch, start, length);
                        else
                            mEpgRecord.mUrl += new String(ch, start, length);
                        break;

                    case TYPE_XML_PLAYLIST_SOURCE:
                        mPlaylistWizardRecord.mSource += new String(ch, start, length);
                        break;

                    case TYPE_XML_PLAYLIST_UPDATEHOURS:
                        mPlaylistWizardRecord.mUpdateHours += new String(ch, start, length);
                        break;

                    case TYPE_XML_PLAYLIST_RADIO:
                        mPlaylistWizardRecord.mIsRadio += new String(ch, start, length);
                        break;

                    // Group text outside a playlist or epg section is ignored.
                    case TYPE_XML_GROUP:
                        switch (mCurNodeType) {
                            case TYPE_NODE_NONE:
                                break;
                            case TYPE_NODE_PLAYLIST:
                                mPlaylistWizardRecord.mGroup += new String(ch, start, length);
                                break;
                            case TYPE_NODE_EPG:
                                mEpgRecord.mGroup += new String(ch, start, length);
                                break;
                        }
                        break;

                    case TYPE_XML_EPG_SHIFT:
                        mEpgRecord.mShift += new String(ch, start, length);
                        break;

                }
            }
        }

        /**
         * Collects the text of one epg element; empty clears it after each insert so the next
         * element starts fresh.
         */
        class WizardEpgRecord {
            String mName,
                    mUrl,
                    mDate,
                    mComment,
                    mGroup,
                    mShift;

            public WizardEpgRecord()
            {
                empty();
            }
            public void empty()
            {
                mName = "";
                mUrl = "";
                mDate = "";
                mComment = "";
                mShift = "";
                mGroup = "";
            }
            public void insertIntoDB(long idRefIptvSources)
            {
                LazyIPTVApplication.getInstance().GetDBHelperWizard().insertWizardEpg(idRefIptvSources, this);
            }
        }

        /**
         * Collects the text of one playlist element, all as raw strings, including the update
         * hours and radio flag.
         */
        class WizardPlaylistRecord {
            String mName,
                    mUrl,
                    mDate,
                    mComment,
                    mSource,
                    mUpdateHours,
                    mGroup,
                    mIsRadio;

            public WizardPlaylistRecord()
            {
                empty();
            }
            public void empty()
            {
                mName = "";
                mUrl = "";
                mDate = "";
                mComment = "";
                mSource = "";
                mUpdateHours = "";
                mGroup = "";
                mIsRadio = "";
            }
            public void insertIntoDB(long idRefIptvSources)
            {
                LazyIPTVApplication.getInstance().GetDBHelperWizard().insertWizardPlaylist(idRefIptvSources, this);
            }
        }
    }
    /**
     * Used for the start and failure states; unlike the success broadcast it carries no source id.
     */
    private void sendBroadcastWizard(int state)
    {
        Context c = getApplicationContext();
        Intent i = new Intent(LazyIPTVConstants.BROADCAST_WIZARD_DOWNLOAD).putExtra("state", state);
        c.sendBroadcast(i);
    }
}
