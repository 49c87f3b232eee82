/*
 * Finds UPnP media renderers and sends a stream to the one the user picks. The constructor reads
 * the search address from the default shared preferences and starts a background task running
 * search. Its list reaches selectRenderer on the main thread, which shows a toast when the list is
 * empty or else a dialog of friendly names. Picking a row calls play, which uses soap in another
 * background task to send SetAVTransportURI with the stream and DIDL-Lite metadata from
 * metadata(), then Play, and toasts the outcome. search gathers LOCATION headers from SSDP
 * answers, and describe keeps the devices that offer an AVTransport service.
 */
package com.seltelor.upnp;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.seltelor.iptw.LazyIPTVApplication;
import com.seltelor.iptw.LazyIPTVConstants;
import com.seltelor.iptw.R;
import com.seltelor.iptw.Utils;
import com.seltelor.iptw.UtilsPlayer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Plays a stream on a UPnP/DLNA MediaRenderer: finds the renderers by SSDP M-SEARCH, lets the user
 * pick one, then sends the stream with its title and icon by AVTransport SOAP (SetAVTransportURI,
 * then Play).
 */
public class UPNPPlayer {

    /** Setting with the "host:port" that M-SEARCH goes to. */
    public static final String SEARCH_ADDRESS_KEY = "set_upnp_search";
    /**
     * Multicast SSDP group and port, used as the preference default and as the HOST header of
     * every M-SEARCH, even when the setting sends the datagram elsewhere.
     */
    public static final String SSDP_ADDRESS = "239.255.255.250:1900";
    /**
     * The ST of the M-SEARCH; replies are not checked against it, and only describe's AVTransport
     * test decides what is kept.
     */
    static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    /**
     * Used both as the MX header and as the whole listening window of search, so 2 gives 2000 ms
     * of receiving.
     */
    static final int SEARCH_SECONDS = 2;

    final Activity mActivity;
    final String mInstanceId;
    final String mTitle;
    final String mIconUrl;
    /**
     * The URL after UtilsPlayer.buildDefaultUdpProxy; it is sent as CurrentURI and again as the
     * res element of the metadata.
     */
    final String mUrl;

    /**
     * A friendlyName from the device description, plus the absolute control URL of its AVTransport
     * service.
     */
    static class Renderer {
        String name;
        String controlUrl;
    }

    /**
     * @param instanceId the AVTransport InstanceID; empty means 0
     */
    public UPNPPlayer(Activity activity, String instanceId, String title, String iconUrl, String url) {
        mActivity = activity;
        // Null or empty both become "0", because TextUtils.isEmpty covers both.
        mInstanceId = TextUtils.isEmpty(instanceId) ? "0" : instanceId;
        mTitle = title;
        // A null icon becomes "" so that metadata() can test it with equals and leave out
        // albumArtURI.
        mIconUrl = iconUrl == null ? "" : iconUrl;
        mUrl = UtilsPlayer.buildDefaultUdpProxy(url);
        // Read here on the main thread so that the background task gets a plain "host:port"
        // string; a stored value such as a unicast address replaces the multicast default.
        final String address = PreferenceManager.getDefaultSharedPreferences(activity).getString(SEARCH_ADDRESS_KEY, SSDP_ADDRESS);
        // The search blocks for SEARCH_SECONDS and then for each description fetch, so it runs off
        // the main thread; onPostExecute hands the list back to the main thread for the dialog.
        new AsyncTask<Void, Void, ArrayList<Renderer>>() {
            @Override
            protected ArrayList<Renderer> doInBackground(Void... voids) {
                return search(address);
            }

            @Override
            protected void onPostExecute(ArrayList<Renderer> renderers) {
                selectRenderer(renderers);
            }
        }.execute();
    }

    void selectRenderer(final ArrayList<Renderer> renderers) {
        // search returns an empty list on failure, never null, so this is the only no-result case.
        if (renderers.isEmpty()) {
            Utils.ShowToast(R.string.upnp_notfound, mActivity);
            return;
        }
        // names is index-aligned with renderers, so the dialog's which picks the matching
        // Renderer.
        String[] names = new String[renderers.size()];
        for (int i = 0; i < names.length; i++) names[i] = renderers.get(i).name;
        new AlertDialog.Builder(mActivity, LazyIPTVConstants.popup_theme[LazyIPTVApplication.getInstance().GetSettings().Theme])
                .setTitle(R.string.menu_dlna)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        play(renderers.get(which));
                    }
                })
                .show();
    }

    void play(final Renderer renderer) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // SetAVTransportURI must come first so the renderer has a URI before Play. The
                    // metadata is itself XML and is escaped again here to be text inside
                    // CurrentURIMetaData. If this call throws, Play is never sent.
                    soap(renderer.controlUrl, "SetAVTransportURI", "<CurrentURI>" + TextUtils.htmlEncode(mUrl) + "</CurrentURI>"
                            + "<CurrentURIMetaData>" + TextUtils.htmlEncode(metadata()) + "</CurrentURIMetaData>");
                    soap(renderer.controlUrl, "Play", "<Speed>1</Speed>");
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception message becomes the suffix of the upnp_error toast; a null
                    // return means both calls succeeded.
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String error) {
                if (error == null)
                    Utils.ShowToast(R.string.process_ok, mActivity);
                else
                    Utils.ShowToast(mActivity.getString(R.string.upnp_error) + error, mActivity);
            }
        }.execute();
    }

    /**
     * Sends M-SEARCH to address and reads the answers for SEARCH_SECONDS; each LOCATION is read
     * as a device description, and the devices with an AVTransport service are returned.
     */
    static ArrayList<Renderer> search(String address) {
        ArrayList<Renderer> renderers = new ArrayList<>();
        // The set drops repeated LOCATION values and keeps them in arrival order, which is the
        // order of the dialog rows.
        Set<String> locations = new LinkedHashSet<>();
        String host = address.substring(0, address.lastIndexOf(':'));
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        try {
            // A socket on an ephemeral port; answers to the M-SEARCH come back to this port.
            DatagramSocket socket = new DatagramSocket();
            try {
                byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_ADDRESS + "\r\nMAN: \"ssdp:discover\"\r\nMX: "
                        + SEARCH_SECONDS + "\r\nST: " + RENDERER + "\r\n\r\n").getBytes("UTF-8");
                socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
                long end = System.currentTimeMillis() + SEARCH_SECONDS * 1000;
                // The buffer is reused for every answer, and only getLength bytes are decoded;
                // bytes past 2048 are lost.
                byte[] buffer = new byte[2048];
                while (System.currentTimeMillis() < end) {
                    // The timeout is set to the time left on each pass, for example 1500 ms after
                    // 500 ms have passed. It is at least 1 because a timeout of 0 would block with
                    // no limit.
                    socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                    DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(answer);
                    } catch (SocketTimeoutException e) {
                        // A timeout means the deadline has passed, so listening stops.
                        break;
                    }
                    for (String line : new String(answer.getData(), 0, answer.getLength(), "UTF-8").split("\r\n"))
                        if (line.toUpperCase().startsWith("LOCATION:"))
                            locations.add(line.substring(9).trim());
                }
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            // A socket failure is only logged; locations collected up to that point are still
            // described.
            e.printStackTrace();
        }
        // Each description is fetched in turn. One that fails or has no AVTransport service is
        // skipped without stopping the rest.
        for (String location : locations) {
            try {
                Renderer renderer = describe(location);
                if (renderer != null) renderers.add(renderer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return renderers;
    }

    /**
     * Fetches and parses the description, then returns on the first service whose serviceType
     * equals the AVTransport:1 URN exactly, or null if there is none.
     */
    static Renderer describe(String location) throws Exception {
        InputStream in = new URL(location).openStream();
        Document description;
        try {
            description = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
        NodeList services = description.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            if (AVTRANSPORT.equals(text(service, "serviceType"))) {
                Renderer renderer = new Renderer();
                // The first friendlyName in document order, which belongs to the root device even
                // when the service sits in an embedded device.
                renderer.name = text(description.getDocumentElement(), "friendlyName");
                renderer.controlUrl = new URL(new URL(location), text(service, "controlURL")).toString();
                return renderer;
            }
        }
        return null;
    }

    /**
     * Returns the trimmed text of the first descendant with this tag name, or "" when there is
     * none.
     */
    static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    /**
     * Calls an AVTransport action; a SOAP fault throws with its errorDescription.
     */
    void soap(String controlUrl, String action, String arguments) throws Exception {
        // InstanceID is escaped here, but arguments are inserted raw, so callers must escape their
        // own values.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + AVTRANSPORT + "\"><InstanceID>" + TextUtils.htmlEncode(mInstanceId) + "</InstanceID>"
                + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(controlUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // For Play the header becomes "urn:schemas-upnp-org:service:AVTransport:1#Play", quotes
        // included.
        connection.setRequestProperty("SOAPACTION", "\"" + AVTRANSPORT + "#" + action + "\"");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        // getResponseCode completes the request; only 200 counts as success.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            InputStream error = connection.getErrorStream();
            // The default error text, for example "Play 500", kept when no errorDescription is
            // found.
            String description = action + " " + code;
            if (error != null) {
                ByteArrayOutputStream fault = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = error.read(buffer)) > 0) fault.write(buffer, 0, length);
                error.close();
                String errorDescription = Utils.substringPart(fault.toString("UTF-8"), "<errorDescription>", "</errorDescription>");
                if (!errorDescription.equals(""))
                    description = errorDescription;
            }
            throw new Exception(description);
        }
        // The success body is not read; the stream is only closed.
        connection.getInputStream().close();
    }

    String metadata() {
        // A single videoItem with an escaped title, an optional albumArtURI and a res whose
        // protocolInfo accepts any video type.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + TextUtils.htmlEncode(mTitle) + "</dc:title><upnp:class>object.item.videoItem</upnp:class>"
                + (mIconUrl.equals("") ? "" : "<upnp:albumArtURI>" + TextUtils.htmlEncode(mIconUrl) + "</upnp:albumArtURI>")
                + "<res protocolInfo=\"http-get:*:video/*:*\">" + TextUtils.htmlEncode(mUrl) + "</res></item></DIDL-Lite>";
    }
}
