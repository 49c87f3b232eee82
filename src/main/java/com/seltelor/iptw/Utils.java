/*
 * Gathers static helpers the app shares: sniffing and unpacking downloaded files in the app's
 * private storage, HTTP fetches and reachability checks, single-value SQLite queries, substring
 * slicing, clipboard, toasts and sharing. Decompress ties the file helpers together. It tests a
 * private file with isGZipFile, then isZipFile, and routes it to gzDecompress, zipDecompress or a
 * plain rename. The class extends Application yet holds no instance state. Decompress,
 * GetClipboardText and the two-argument writeToFile take no Context and get one from
 * LazyIPTVApplication.getInstance(), so that instance must exist before they are called.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.Okio;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;

public class Utils extends Application
{
    /**
     * First four bytes of a zip archive; isZipFile compares a file's opening bytes against this
     * array in order.
     */
    public static byte[] ZIP_MAGIC = new byte[]{ 0x50, 0x4B, 0x03, 0x04 };

    /**
     * Turns the private file InputFile into OutputFile, with both names resolved in the app's
     * files directory. AllowedExtensions is passed to zipDecompress as a comma-separated list of
     * entry extensions to accept. Failures are thrown to the caller; on success the input file no
     * longer exists under its old name.
     */
    public static void Decompress(String InputFile, String OutputFile, String AllowedExtensions) throws Exception {
        Context ctx = LazyIPTVApplication.getInstance().getApplicationContext();
        File file = ctx.getFileStreamPath(InputFile);
        // The gzip check comes first; a file matching neither signature is treated as already
        // plain.
        if (isGZipFile(file)) {
            Utils.gzDecompress(ctx, InputFile, OutputFile);
            // Reached only when gzDecompress returned normally, so a failed gzip unpack leaves the
            // input in place.
            ctx.getFileStreamPath(InputFile).delete();
        } else if (isZipFile(file)) {
            boolean result = Utils.zipDecompress(ctx, AllowedExtensions, InputFile, OutputFile);
            // Deleted before the result is checked, so the input is gone even when no entry
            // matched and the exception below is thrown.
            ctx.getFileStreamPath(InputFile).delete();
            if (!result) throw new Exception();
        } else {
            // Unrecognised content is moved to OutputFile rather than copied.
            file.renameTo(ctx.getFileStreamPath(OutputFile));
        }
    }

    /**
     * Returns the text of the first item of the primary clip. It returns an empty string when
     * there is no clip or when reading it throws, such as for an item with no text.
     */
    public static String GetClipboardText()
    {
        ClipboardManager cm = (ClipboardManager)LazyIPTVApplication.getInstance().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        String s = "";
        try
        {
            if(cm.hasPrimaryClip())
                s = cm.getPrimaryClip().getItemAt(0).getText().toString();
        }
        catch (Exception e) {e.printStackTrace();}
        return s;
    }

    /**
     * Cuts text to Size characters and appends an ellipsis only when it is longer: ("abcdef", 3)
     * gives "abc...", while ("abc", 3) is returned unchanged. The result can therefore be up to
     * Size + 3 characters.
     */
    public static String GetCroppedText(String text, int Size)
    {
        String result = text;
        if (text.length() > Size) {
            result = text.substring(0, Size) + "...";
        }
        return result;
    }

    /**
     * Downloads url with a plain GET, adding a User-Agent header only when one is given, and
     * returns the body as text decoded with the platform default charset. Network and HTTP client
     * errors propagate to the caller.
     */
    public static String GetHTML(String url, String UserAgent) throws Exception
    {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        if (UserAgent !=null)
        {
            httpGet.addHeader("User-Agent", UserAgent);
        }
        HttpResponse httpResponse = httpClient.execute(httpGet);
        HttpEntity httpEntity = httpResponse.getEntity();
        InputStream in = httpEntity.getContent();
        BufferedReader br = new BufferedReader(new InputStreamReader(in), 8);
        StringBuilder sb = new StringBuilder();
        String line=null;
        while ((line = br.readLine()) != null) {
            // Every line, including the last, gets a trailing newline, so CRLF endings come back
            // as LF and a body without a final newline gains one.
            sb.append(line + "\n");
        }
        String result = sb.toString();
        in.close();
        return result;
    }

    /**
     * Resolves a content URI to the file path stored in the MediaStore DATA column of its first
     * row; when the query yields no rows the URI's own string form is returned.
     */
    public static String GetRealPathFromURI(Activity activity, Uri contentUri)
    {
        String result = contentUri.toString();
        Cursor cursor = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        // managedQuery hands the cursor to the activity, which manages its lifecycle, so it is not
        // closed here.
        cursor = activity.managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (cursor.moveToFirst()) {
            result = cursor.getString(column_index);
        }
        return result;
    }

    /**
     * Callback with a single no-argument method; nothing in this class calls it.
     */
    public interface OnAdapterListener {
        public void RefreshAdapter();
    }

    /**
     * Makes one request and returns the Location header for a 301 or 302 reply; any other status,
     * and any exception, leaves the original url as the result. A non-empty proxy string is sent
     * as the Referer header.
     */
    public static String GetRedirectURL(String url, String proxy)
    {
        String result = url;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (!proxy.equals("")) {
                connection.setRequestProperty("Referer", proxy);
            }
            // Without this the connection would follow the redirect itself, and the 3xx status and
            // its Location header would never be seen.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP //302
                    || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) //301
            {
                result = connection.getHeaderField("Location");
            }
        }
        catch (Exception e) {e.printStackTrace();}
        finally {if (connection!=null) connection.disconnect();}
        return result;
    }

    /**
     * Runs a query and returns column 0 of its first row as an int, or notFound when there are no
     * rows; a count query, for example, gives the count. The Long and String variants below work
     * the same way.
     */
    public static int GetSQLResultInt(SQLiteDatabase db, String sql, int notFound)
    {
        int result = notFound;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) result = c.getInt(0);
        c.close();
        return result;
    }

    public static long GetSQLResultLong(SQLiteDatabase db, String sql, long notFound)
    {
        long result = notFound;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) result = c.getLong(0);
        c.close();
        return result;
    }

    public static String GetSQLResultString(SQLiteDatabase db, String sql, String notFound)
    {
        String result = notFound;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) result = c.getString(0);
        c.close();
        return result;
    }

    /**
     * Concatenates the elements with no separator: {"a", "b", "c"} gives "abc".
     */
    public static String MergeString(String[] array)
    {
        StringBuffer res = new StringBuffer();
        for (int i=0; i<array.length; i++)
            res.append(array[i]);
        return res.toString();
    }

    /**
     * name becomes the clip's user-visible label; text is the copied content.
     */
    public static void SetClipboardText(Context context, String name, String text)
    {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText (name, text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Opens the system chooser titled Title so the user picks the app that receives a plain-text
     * ACTION_SEND with the given subject and body.
     */
    public static void ShareIt(Context context, String Title, String Subj, String TextShare)
    {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, Subj);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, TextShare);
        context.startActivity(Intent.createChooser(sharingIntent, Title));
    }

    public static void ShowToast(int StringId, Context context)
    {
        Toast tt = Toast.makeText(context, StringId, Toast.LENGTH_LONG);
        tt.show();
    }

    public static void ShowToast(String s, Context context)
    {
        Toast tt = Toast.makeText(context, s, Toast.LENGTH_LONG);
        tt.show();
    }

    /**
     * Long toast pinned to the top edge of the screen with zero offsets.
     */
    public static void ShowToastRight(String s, Context context)
    {
        Toast tt = Toast.makeText(context, s, Toast.LENGTH_LONG);
        tt.setGravity(Gravity.TOP, 0, 0);
        tt.show();
    }

    /**
     * Parses a decimal integer, falling back to 0 for null or unparsable text; parseInt does not
     * trim, so " 5" also gives 0.
     */
    public static Integer StrToInt(String Text)
    {
        Integer res = 0;
        try {
            res =  Integer.parseInt(Text);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Capitalises only the first character using the default locale, e.g. "news" becomes "News".
     * The rest is left as is, and an empty string stays empty.
     */
    public static String UpperFirstLetter(String s)
    {
        if (s.equals("")) {
            return "";
        } else {
            return s.substring(0, 1).toUpperCase() + s.substring(1);
        }
    }

    /**
     * Sends a HEAD request with CONNECTION_TIMEOUT as the limit for both connecting and reading,
     * and reports true for statuses 200 through 399. Timeouts, bad URLs and other exceptions yield
     * false.
     */
    public static boolean checkConnection(String URLName) {
        boolean result = false;
        HttpURLConnection urlConnect = null;
        try {
            final URL url = new URL(URLName);
            urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.setRequestMethod("HEAD");
            urlConnect.setRequestProperty("Accept-Encoding", "");
            urlConnect.setConnectTimeout(LazyIPTVConstants.CONNECTION_TIMEOUT);
            urlConnect.setReadTimeout(LazyIPTVConstants.CONNECTION_TIMEOUT);
            final int responseCode = urlConnect.getResponseCode();
            // success and redirect codes count as reachable
            result = (HttpURLConnection.HTTP_OK <= responseCode
                    && responseCode <= 399);
        } catch (Exception e) {}
        finally {
            if (urlConnect != null) urlConnect.disconnect();
        }
        return result;
    }

    /**
     * Copies the whole source file over destFile, which is created or truncated, through a single
     * channel transfer from position 0. Both channels are closed in finally, and if the source
     * cannot be opened the destination is never touched.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            source.transferTo(0, source.size(), destination);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Decodes Base64 text and reads the bytes as UTF-8, e.g. "aGk=" gives "hi"; malformed input
     * makes Base64.decode throw IllegalArgumentException to the caller.
     */
    public static String decodeBase64(String Text)
    {
        String result = "";
        byte[] data = Base64.decode(Text, Base64.DEFAULT);
        try
        {
            result = new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {e.printStackTrace();}
        return result;
    }

    /**
     * Fetches url with OkHttp, with CONNECTION_TIMEOUT as the connect and read limit, and streams
     * a successful body into the private file fileName, replacing any earlier content. Non-2xx
     * replies and I/O errors surface as a bare Exception, so callers only learn that the download
     * failed.
     */
    public static void downloadFromUrl(Context context, String url, String fileName) throws Exception {
        long t1 = System.currentTimeMillis();
        try {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(LazyIPTVConstants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
            client.setReadTimeout(LazyIPTVConstants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                BufferedSink sink = Okio.buffer(Okio.sink(context.openFileOutput(fileName, context.MODE_PRIVATE)));
                sink.writeAll(response.body().source());
                sink.close();
            } else {
                // Closing the unread body releases the connection before failing.
                response.body().close();
                throw new Exception();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception();
        }
        // Reached only on success, logging the elapsed milliseconds.
        Log.w("Download", "time: " + (System.currentTimeMillis()-t1));
    }

    /**
     * Encodes the text's default-charset bytes; Base64.DEFAULT wraps long output and ends it with
     * a newline, so "hi" gives "aGk=" followed by a newline.
     */
    public static String encodeBase64(String Text)
    {
        String result = "";
        byte[] data = null;
        data = Text.getBytes();
        result = Base64.encodeToString(data, Base64.DEFAULT);
        return result;
    }

    /**
     * Runs a statement whose failure the caller accepts; the exception is only printed.
     */
    public static void execSQLIgnoreException(SQLiteDatabase db, String sql)
    {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for a 200 reply to a HEAD request; redirects, other codes and exceptions
     * give false. setFollowRedirects is static, so redirect following stays off for every
     * HttpURLConnection created afterwards in the process. That includes those in checkConnection,
     * which then see 3xx codes instead of their targets.
     */
    public static boolean existsURl(String url) {
        boolean result = false;
        try {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =  (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("HEAD");
            result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the given adapter unchanged when isAdFree(false) is true. Otherwise AppBrain wraps
     * it so ad rows are mixed in, drawn with item_appbrain and its icon, title and description
     * views.
     */
    public static Adapter getAppbrainAdapter(Context context, ListAdapter adapter)
    {
        return LazyIPTVApplication.getInstance().isAdFree(false) ? adapter : AppBrain.getAds().wrapListAdapter(
                context,
                adapter,
                R.layout.item_appbrain,
                R.id.icon,
                R.id.title,
                R.id.description);
    }

    /**
     * Guesses the text encoding of a file with juniversalchardet and returns its name, defaulting
     * to UTF-8 when nothing is detected or the file cannot be read.
     */
    public static String getCharserFile(File mFile){
        String code = Constants.CHARSET_UTF_8;
        UniversalDetector detector = new UniversalDetector(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            FileInputStream fin = new FileInputStream(mFile);

            int nread;
            // isDone can only change after handleData, which runs after this loop, so the whole
            // file is buffered in memory before detection.
            while ((nread = fin.read()) >= 0) {
                if (detector.isDone()){
                    break;
                }
                out.write(nread);
            }
            fin.close();

            byte[] buffer = out.toByteArray();
            detector.handleData(buffer, 0, out.size());

            detector.dataEnd();

            String encoding = detector.getDetectedCharset();
            if (!TextUtils.isEmpty(encoding)) {
                code = encoding;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            detector.reset();
        }
        return code;
    }

    /**
     * Returns the app's versionName, or an empty string if the package lookup fails.
     */
    public static String getCurrentVersion(Context context)
    {
        String result ="";
        try
        {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e) {e.printStackTrace();}
        return result;
    }

    /**
     * Returns the trimmed text after the last dot, e.g. "list.tar.gz" gives "gz"; without a dot
     * the result is empty. The dot may lie in a directory part, since slashes are not considered.
     */
    public static String getExtension(String url) {
        int i = url.lastIndexOf('.');
        if (i > -1) {
            return url.substring(i + 1, url.length()).trim();
        }
        return "";
    }

    /**
     * Builds a SQL condition that matches s inside fieldname regardless of letter case. It maps
     * the upper and lower form of each distinct letter to the same numbered marker, through
     * replace calls on the field and directly in the like pattern. For fieldname "name" and s
     * "Ab1" the result is
     * replace(replace(replace(replace(name,'A','#1'),'a','#1'),'B','#2'),'b','#2') like '%#1#21%'.
     */
    public static String getFixedCaseExpression(String fieldname, String s) {
        Character FIX = '#';
        HashMap<Character, Integer> letters = new HashMap<Character, Integer>();
        Integer cur = 0;
        StringBuffer replaceValues = new StringBuffer();
        StringBuffer likeValue = new StringBuffer();
        likeValue.append(" like '%");

        for (int i=0; i<s.length(); i++) {
            Character sYn = s.charAt(i);
            Character letterSMall = Character.toLowerCase(sYn);
            // Digits and the marker sign stay as they are: replacing them would rewrite the
            // digits of the markers put in for earlier letters.
            if (Character.isDigit(sYn) || sYn.equals(FIX)) {
                likeValue.append(sYn);
                continue;
            }

            Integer letterNumber;

            // A letter seen before, in either case, reuses its marker, so "aA" becomes #1#1 and
            // adds no further replace calls.
            if (letters.containsKey(letterSMall)) {
                letterNumber = letters.get(letterSMall);
            } else {
                cur = cur + 1;
                letters.put(letterSMall, cur);
                letterNumber = cur;
                replaceValues.append(",'");
                // Single quotes are doubled so a quote in s cannot end the SQL string literal.
                replaceValues.append(String.valueOf(Character.toUpperCase(sYn)).replace("'", "''"));
                replaceValues.append("','");
                replaceValues.append(FIX);
                replaceValues.append(letterNumber);
                replaceValues.append("')");
                replaceValues.append(",'");
                replaceValues.append(String.valueOf(letterSMall).replace("'", "''"));
                replaceValues.append("','");
                replaceValues.append(FIX);
                replaceValues.append(letterNumber);
                replaceValues.append("')");
            }

            likeValue.append(FIX);
            likeValue.append(letterNumber);
        }

        likeValue.append("%'");

        StringBuilder resultStr = new StringBuilder();

        // Two replace calls per distinct letter, matching the two closing parentheses appended to
        // replaceValues for each one.
        for (int i=1; i<=cur; i++) {
            resultStr.append("replace(replace(");
        }

        resultStr.append(fieldname);
        resultStr.append(replaceValues);
        resultStr.append(likeValue);

        return resultStr.toString();
    }

    /**
     * Like StrToInt but with a caller-chosen fallback, e.g. ("x", -1) gives -1.
     */
    public static Integer getParceInt(String value, int valueRet)
    {
        Integer result;
        try
        {
            result = Integer.parseInt(value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = valueRet;
        }
        return result;
    }

    /**
     * Inflates the private gzip file src into the private file dest, overwriting it, 1024 bytes at
     * a time.
     */
    public static void gzDecompress(Context context, String src, String dest) throws IOException
    {
        GZIPInputStream gzis;
        byte[] buffer = new byte[1024];
        try {
            gzis = new GZIPInputStream(context.openFileInput(src));
            FileOutputStream out = context.openFileOutput(dest, context.MODE_PRIVATE);

            int len;
            while ((len = gzis.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }

            //close resources
            gzis.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so Decompress stops before deleting the source.
            throw e;
        }
    }

    /**
     * True as soon as any network the system reports is connected; false when none is, or when the
     * service is unavailable.
     */
    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
            if (netInfo != null) {
                for (NetworkInfo ni : netInfo) {
                    if (ni.isConnected())
                        return true;
                }
            }
        }
        return false;
    }

    public static boolean isGZipFile(final File f)
    {
        int GZIPMagic;
        try
        {
            RandomAccessFile raf = new RandomAccessFile(f,"r");
            // Combines the first two bytes little-endian for comparison with GZIP_MAGIC: bytes
            // 0x1f, 0x8b give 0x8b1f. For an empty file read returns -1 twice, giving 0xffff, so
            // short files do not match.
            GZIPMagic = (raf.read() & 0xff) | ((raf.read() << 8) & 0xff00);
            raf.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            GZIPMagic = 0;
        }
        return GZIPMagic == GZIPInputStream.GZIP_MAGIC;
    }

    /**
     * True when at least one installed activity can view a store search URI, that is, when an
     * app-store client is present.
     */
    public static boolean isMarketAvailable(Context context)
    {
        boolean marketAvailable = true;
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=foo"));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list == null || list.isEmpty()) {
            marketAvailable = false;
        }
        return marketAvailable;
    }

    /**
     * Issues a GET to a fixed address with packageName appended to its query and reports whether
     * the reply is 200; errors give false.
     */
    public static boolean isPackageInMarket(String packageName)
    {
        try {
            URL url = new URL("http://profile.example/index.php?showuser=0" + packageName);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.connect();
            return urlConn.getResponseCode() == HttpURLConnection.HTTP_OK;
        }
        catch (Exception e) {e.printStackTrace();}
        return false;
    }

    public static boolean isZipFile(final File f)
    {
        byte[] b = new byte[ZIP_MAGIC.length];
        boolean res = true;
        try
        {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            // readFully throws on files shorter than four bytes. That, like a missing file, lands
            // in the catch and yields false.
            raf.readFully(b);
            for(int i=0; i<ZIP_MAGIC.length; i++)
            {
                if (b[i] != ZIP_MAGIC[i])
                {
                    res = false;
                    break;
                }
            }
            raf.close();
        }
        catch (Throwable t) {res = false;}
        return res;
    }

    /**
     * Replaces value once at the very end of s: ("tv.m3u8", "8", "") gives "tv.m3u". Strings not
     * ending with value come back unchanged.
     */
    public static String replateEnd(String s, String value, String valueReplace)
    {
        if (s.endsWith(value)) {
            try {s = s.substring(0, s.length()-value.length()) + valueReplace;} catch (Exception e) {};
        }
        return s;
    }

    /**
     * Does nothing when either argument is null. An empty string hides the view with GONE so it
     * takes no layout space; any other text shows the view with that text.
     */
    public static void setTextAndVisibility(TextView v, String text)
    {
        if ( (v!=null) && (text!=null) )
        {
            if (text.equals(""))
            {
                v.setVisibility(TextView.GONE);
            }
            else
            {
                v.setVisibility(TextView.VISIBLE);
                v.setText(text);
            }
        }
    }

    /**
     * Returns the trimmed text after the last occurrence of value: ("a/b/c", '/') gives "c". If
     * value is absent or is the final character, the result is empty.
     */
    public static String substringAfterLast(String input, char value) {
        String result = "";
        int i = input.lastIndexOf(value);
        int L = input.length();
        if ((i> -1) && ((i+1)<L)) {
            result = input.substring(i+1, L).trim();
        }
        return result;
    }

    /**
     * Takes the text after the last tagStart and cuts it at the last tagEnd in that rest, trimming
     * at both steps: for body "<b>1</b><b>2</b>" it yields "2". If tagEnd is absent the whole
     * trimmed rest is returned; without tagStart the result is empty.
     */
    public static String substringLastPart(String body, String tagStart, String tagEnd)
    {
        String result = "";
        int PosF = body.lastIndexOf(tagStart);
        if (PosF > -1)
        {
            result = body.substring(PosF + tagStart.length(), body.length()).trim();
            PosF = result.lastIndexOf(tagEnd);
            if (PosF > -1)
            {
                result = result.substring(0, PosF).trim();
            }
        }
        return result;
    }

    /**
     * Same as substringLastPart but uses the first tagStart and then the first tagEnd after it, so
     * the example body there yields "1".
     */
    public static String substringPart(String body, String tagStart, String tagEnd)
    {
        String result = "";
        int PosF = body.indexOf(tagStart);
        if (PosF > -1)
        {
            result = body.substring(PosF + tagStart.length(), body.length()).trim();
            PosF = result.indexOf(tagEnd);
            if (PosF > -1)
            {
                result = result.substring(0, PosF).trim();
            }
        }
        return result;
    }

    /**
     * Writes data, replacing previous content, to a private file in the app's files directory
     * using the default charset; I/O errors are only printed.
     */
    public static void writeToFile(String data, String filename) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    LazyIPTVApplication.getInstance().openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes data to filename under dir, which must already exist, replacing any previous content;
     * errors are only printed.
     */
    public static void writeToFile(String data, String dir, String filename) {
        try {
            FileOutputStream output = new FileOutputStream(new File(dir,filename));
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(output);
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts into the private file OutputFile the first entry of the private zip InputFile whose
     * extension is listed in FileExt. It returns true only if such an entry was written; I/O
     * errors are printed and give false.
     */
    public static boolean zipDecompress(Context context, String FileExt, String InputFile, String OutputFile)
    {
        boolean isComplete = false;
        ZipInputStream zis;
        try {
            byte[] buffer = new byte[1024];
            // открыть ZipInputStream
            zis = new ZipInputStream(context.openFileInput(InputFile));
            // извлечения содержимого
            ZipEntry entry = zis.getNextEntry();
            while(entry != null){
                String fileName = entry.getName();
                String ext = Utils.getExtension(fileName).toLowerCase();
                // Wrapping both the list and the extension in commas makes only whole items match:
                // with FileExt "m3u,m3u8" an entry ending in .m3u8 matches, but one ending in .m3
                // does not. The extension is lowercased but FileExt is not, so the list should be
                // lowercase.
                if (("," + FileExt + ",").contains("," + ext + ",")) { //пишем только нужный файл
                    FileOutputStream fos = context.openFileOutput(OutputFile, context.MODE_PRIVATE);
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    isComplete = true;
                    // Only the first matching entry is written; later ones are skipped.
                    break;
                }
                // закрыть текущий entry
                zis.closeEntry();
                entry = zis.getNextEntry();
            }
            // закрыть последний ZipEntry
            zis.closeEntry();
            zis.close();
        }
        catch (IOException e) {e.printStackTrace();}
        return isComplete;
    }
}
