package com.nordanix.plugins.astats.nanigans;

import static org.junit.Assert.*;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracker's GET goes to a server on this machine: the test's https handler sends requests for
 * the tracker's host there, and refuses every other outside address.
 */
@RunWith(RobolectricTestRunner.class)
public class NanigansTrackEventTest {
    /**
     * The handler reads the port from this property on each connection, so a handler installed
     * once still reaches each new server.
     */
    private static final String PORT_PROPERTY = "nanigans.test.port";

    static {
        try {
            // Returning null for any protocol but https lets the JVM's default handler keep
            // serving those protocols.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!"api.nanigans.com".equals(u.getHost())) throw new IOException("No outside address: " + u);
                    // The port property is set in setUp before any event is tracked.
                    int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                    return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySetByAnEarlierSandbox) {
            // That handler reads the same port property.
        }
    }

    /**
     * A copy-on-write list, because the server's handler thread adds requests while the test
     * thread reads them.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private NanigansTrackEvent tracker;

    @Before
    public void setUp() throws IOException {
        // Port 0 asks the system for a free port, which is then read back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + "?"
                    + exchange.getRequestURI().getRawQuery());
            // The length 2 matches the two bytes of "ok", so the response is complete when the
            // exchange closes.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tracker = new NanigansTrackEvent(() -> activity, "fb-app");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Returns the value of the first name=value pair in a raw query, or null when the name is
     * absent; for "value=42&unique=ab", param(q, "value") gives "42".
     */
    private static String param(String query, String name) {
        Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void anEventSendsOneGetWithTheBuiltParameters() throws Exception {
        // The future completes with the URL that was sent, so its query can be compared with the
        // one the server recorded.
        String url = tracker.trackNanigansEvent("user 7", "purchase", "gems", "42").get(10, TimeUnit.SECONDS);

        assertEquals(1, requests.size());
        String query = url.substring(url.indexOf('?') + 1);
        // The path and query the server saw match the returned URL exactly, so the request went
        // out once and unchanged.
        assertEquals("GET /mobile.php?" + query, requests.get(0));
        assertTrue(url.startsWith("https://api.nanigans.com/mobile.php?value=42&unique="));
        assertTrue(param(query, "unique").matches("[0-9a-f]{32}"));
        assertEquals("35", param(query, "nan_os"));
        assertEquals("purchase", param(query, "type"));
        assertEquals("fb-app", param(query, "fb_app_id"));
        // The space in "user 7" is form-encoded as a plus sign.
        assertEquals("user+7", param(query, "user_id"));
        assertEquals("gems", param(query, "name"));
        assertEquals("1.0", param(query, "avers"));
        // nan_hash and avers come last in the query, in that order.
        assertTrue(query.endsWith("&nan_hash=" + param(query, "nan_hash") + "&avers=1.0"));

        String next = tracker.trackNanigansEvent(null, "visit", "open",
                tracker.new NanigansEventParameter("unique", "mine"),
                tracker.new NanigansEventParameter("items", "a", "b")).get(10, TimeUnit.SECONDS);
        String nextQuery = next.substring(next.indexOf('?') + 1);
        // Parameters passed by the caller come first, a list becomes indexed keys such as items[0]
        // and items[1], and the caller's unique replaces the generated one.
        assertTrue(nextQuery.startsWith("unique=mine&items[0]=a&items[1]=b&"));
        // nan_hash is the same for both events from one tracker.
        assertEquals(param(query, "nan_hash"), param(nextQuery, "nan_hash"));
        // A null user id leaves user_id out of the query.
        assertNull(param(nextQuery, "user_id"));
        assertEquals(2, requests.size());
    }

    @Test
    public void aNullValueIsLeftOutOfTheEvent() throws Exception {
        String url = tracker.trackNanigansEvent("u", "purchase", "gems", (String) null).get(10, TimeUnit.SECONDS);
        // A null value leaves value out, so unique becomes the first parameter.
        assertTrue(url.startsWith("https://api.nanigans.com/mobile.php?unique="));
        assertNull(param(url.substring(url.indexOf('?') + 1), "value"));
        assertEquals(1, requests.size());
    }

    @Test
    public void aMissingTypeOrNameSendsNothing() throws Exception {
        // A blank type or a null name makes the future complete with null, and no request reaches
        // the server.
        assertNull(tracker.trackNanigansEvent("u", " ", "gems", "1").get(10, TimeUnit.SECONDS));
        assertNull(tracker.trackNanigansEvent("u", "purchase", null, "1").get(10, TimeUnit.SECONDS));
        assertTrue(requests.isEmpty());
    }
}
