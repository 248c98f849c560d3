/*
 * Runs an HTTP server on the loopback address that answers form-encoded POSTs to the service
 * path's Login and UpdateNotificationToken_V1 methods with JSON, checked against the fixed student
 * table, and redirects /files/ links to /download/ bodies. start() must run first: it binds to the
 * port kept from any earlier run (zero at first, so the system picks a free one), records the
 * bound port for baseUrl(), and sets the URL system property. Tokens saved by the update call are
 * keyed by entity id and read back through notificationToken().
 */
package schoolservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the school's web service (WebService.SOAP_URL), which can't be reached from here.
 * A small HTTP server on this machine's loopback address that does the real work of the two
 * methods that the app calls, Login and UpdateNotificationToken_V1, for the students listed
 * below, and serves the portal's documents behind one redirect. start() points the app at it
 * through the system property that WebService reads.
 */
public final class SchoolWebService {
    public static final String URL_PROPERTY = "smartclasses.webservice.url";
    private static final String SERVICE_PATH = "/MobileAppServices_V1.asmx";
    private static final String LIVE_CLASS_DOMAIN = "video-rooms.example";

    /** user name, password, entity id, entity type */
    private static final String[][] STUDENTS = {
            {"asha.rao", "Asha@2024", "1001", "Student"},
            {"ben.okafor", "Ben@2024", "1002", "Student"},
            {"chen.li", "Chen@2024", "1003", "Student"},
    };

    private static HttpServer moServer;
    private static int miPort;
    private static final Map<Integer, String> moNotificationTokens = new HashMap<Integer, String>();

    private SchoolWebService() {
    }

    /**
     * Starts the server unless it runs already (on the port it had before, after a stop) and
     * points the app's service address at it; returns that address.
     */
    public static synchronized String start() throws IOException {
        if (moServer == null) {
            moServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), miPort), 0);
            moServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    SchoolWebService.handle(exchange);
                }
            });
            moServer.start();
            miPort = moServer.getAddress().getPort();
        }
        String lsUrl = baseUrl() + SERVICE_PATH;
        System.setProperty(URL_PROPERTY, lsUrl);
        return lsUrl;
    }

    public static synchronized void stop() {
        if (moServer != null) {
            moServer.stop(0);
            moServer = null;
        }
    }

    public static String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + miPort;
    }

    /** The notification token stored for a student, or null. */
    public static synchronized String notificationToken(int entityId) {
        return moNotificationTokens.get(entityId);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String lsPath = exchange.getRequestURI().getPath();
        if (lsPath.equals(SERVICE_PATH + "//Login") && "POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 200, "application/json", login(readForm(exchange)));
        } else if (lsPath.equals(SERVICE_PATH + "//UpdateNotificationToken_V1") && "POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 200, "application/json", updateNotificationToken(readForm(exchange)));
        } else if (lsPath.equals(SERVICE_PATH)) {
            reply(exchange, 200, "text/plain", "Login\nUpdateNotificationToken_V1\n");
        } else if (lsPath.startsWith("/files/")) {
            // a document link answers with a redirect to the file itself
            exchange.getResponseHeaders().set("Location", baseUrl() + "/download/" + lsPath.substring("/files/".length()));
            reply(exchange, 302, "text/plain", "");
        } else if (lsPath.startsWith("/download/")) {
            reply(exchange, 200, "application/octet-stream", "Document " + lsPath.substring("/download/".length()) + "\n");
        } else {
            reply(exchange, 404, "text/plain", "Not found\n");
        }
    }

    private static String login(Map<String, String> form) {
        for (String[] laStudent : STUDENTS) {
            if (laStudent[0].equalsIgnoreCase(form.get("_strUserName")) && laStudent[1].equals(form.get("_strPassword"))) {
                String lsToken = UUID.randomUUID().toString().replace("-", "");
                return "{\"IsSuccess\":true,\"EntityId\":" + laStudent[2] + ",\"EntityType\":\"" + laStudent[3]
                        + "\",\"AuthenticationToken\":\"" + lsToken + "\",\"LiveClassDomainName\":\"" + LIVE_CLASS_DOMAIN
                        + "\",\"Message\":\"Login successful.\"}";
            }
        }
        return "{\"IsSuccess\":false,\"Message\":\"Invalid user name or password.\"}";
    }

    private static synchronized String updateNotificationToken(Map<String, String> form) {
        String lsEntityId = form.get("_intEntityId");
        for (String[] laStudent : STUDENTS) {
            if (laStudent[2].equals(lsEntityId)) {
                moNotificationTokens.put(Integer.valueOf(lsEntityId), form.get("_strNotificationToken"));
                return "{\"IsSuccess\":true,\"Message\":\"Notification token updated.\"}";
            }
        }
        return "{\"IsSuccess\":false,\"Message\":\"Unknown student.\"}";
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        InputStream loIn = exchange.getRequestBody();
        ByteArrayOutputStream loBody = new ByteArrayOutputStream();
        byte[] laBuffer = new byte[4096];
        for (int n; (n = loIn.read(laBuffer)) > 0; ) {
            loBody.write(laBuffer, 0, n);
        }
        Map<String, String> loForm = new HashMap<String, String>();
        for (String lsPair : new String(loBody.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int liEquals = lsPair.indexOf('=');
            if (liEquals > 0) {
                loForm.put(URLDecoder.decode(lsPair.substring(0, liEquals), "UTF-8"),
                        URLDecoder.decode(lsPair.substring(liEquals + 1), "UTF-8"));
            }
        }
        return loForm;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] laBody = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, laBody.length == 0 ? -1 : laBody.length);
        OutputStream loOut = exchange.getResponseBody();
        loOut.write(laBody);
        loOut.close();
    }
}
