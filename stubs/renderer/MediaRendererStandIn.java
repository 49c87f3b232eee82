/*
 * Discovery runs on a daemon thread reading the UDP socket until stop closes it, while HttpServer
 * threads handle control requests and fill actions, currentUri and currentMetadata for a test
 * thread to read.
 */
package renderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a UPnP/DLNA MediaRenderer device, which is not rebuilt here. On loopback it answers
 * SSDP M-SEARCH for MediaRenderers, serves its device description, and takes the AVTransport
 * actions SetAVTransportURI and Play, recording each. A CurrentURI that is not http(s) is
 * refused with UPnP error 716, as a renderer that cannot reach the stream does.
 */
public class MediaRendererStandIn {

    public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    public volatile String currentUri;
    public volatile String currentMetadata;

    private final String mName;
    private final DatagramSocket mSsdp;
    private final HttpServer mHttp;

    public MediaRendererStandIn(String name) throws IOException {
        mName = name;
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The eventSubURL and SCPDURL named in the description get a 404 from HttpServer, unlike a
        // UPnP renderer, which serves its service description and takes event subscriptions.
        mHttp.createContext("/description.xml", exchange -> reply(exchange, 200, description()));
        mHttp.createContext("/AVTransport/control", this::control);
        mHttp.start();
        mSsdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread answer = new Thread(this::answerSearches, "ssdp-stand-in");
        answer.setDaemon(true);
        answer.start();
    }

    /** The "host:port" to send M-SEARCH to. */
    public String searchAddress() {
        return "127.0.0.1:" + mSsdp.getLocalPort();
    }

    public void stop() {
        mSsdp.close();
        mHttp.stop(0);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        // Sends no NOTIFY announcements, unlike a UPnP device, which also advertises itself with
        // ssdp:alive.
        while (!mSsdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mSsdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                if (!request.startsWith("M-SEARCH") || !(request.contains("ssdp:all") || request.contains("MediaRenderer")))
                    continue;
                byte[] response = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + mHttp.getAddress().getPort() + "/description.xml\r\n"
                        + "SERVER: StandIn/1.0 UPnP/1.0\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                        + "USN: uuid:stand-in-renderer::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes("UTF-8");
                mSsdp.send(new DatagramPacket(response, response.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + mName + "</friendlyName>"
                + "<UDN>uuid:stand-in-renderer</UDN><serviceList><service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><controlURL>/AVTransport/control</controlURL>"
                + "<eventSubURL>/AVTransport/event</eventSubURL><SCPDURL>/AVTransport.xml</SCPDURL></service></serviceList></device></root>";
    }

    private void control(HttpExchange exchange) throws IOException {
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION"));
        String action = soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", "");
        String body = read(exchange.getRequestBody());
        if (action.equals("SetAVTransportURI")) {
            String uri = unescape(between(body, "<CurrentURI>", "</CurrentURI>"));
            if (!uri.startsWith("http")) {
                reply(exchange, 500, fault(716, "Resource not found"));
                return;
            }
            currentUri = uri;
            currentMetadata = unescape(between(body, "<CurrentURIMetaData>", "</CurrentURIMetaData>"));
        } else if (!action.equals("Play") || currentUri == null) {
            reply(exchange, 500, fault(action.equals("Play") ? 701 : 401, action.equals("Play") ? "Transition not available" : "Invalid Action"));
            return;
        }
        actions.add(action);
        reply(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"/></s:Body></s:Envelope>");
    }

    private static String fault(int code, String description) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + code + "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError></detail>"
                + "</s:Fault></s:Body></s:Envelope>";
    }

    private static String between(String s, String start, String end) {
        int i = s.indexOf(start);
        return i < 0 ? "" : s.substring(i + start.length(), s.indexOf(end, i));
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) out.write(buffer, 0, length);
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int code, String xml) throws IOException {
        byte[] body = xml.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
