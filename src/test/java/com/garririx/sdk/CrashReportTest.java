/*
 * Checks that reports handed to MQUtils.postData reach a local HTTP server through MQCrashService,
 * and that error and step reports carry their URLs and device fields in the broadcast. startServer
 * binds a loopback server whose handler runs on the server's own thread. That handler records
 * every request body and answers with the current status, while tests read bodies and set status
 * from the test thread. A test calls service() before posting so a live service exists, and
 * stopServer destroys that service before stopping the server.
 */
package com.garririx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** JOBS 18: crash and step reports, MQUtils -> broadcast -> MQCrashService -> the report server. */
public class CrashReportTest extends AppTest {

    private static final String JSON = "{\"ExtInfo\":\"boom\"}";
    /**
     * Written by the server's handler thread while waitFor polls it from the test thread, so a
     * thread-safe list is used.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<String>();
    /**
     * Volatile because a test sets it before posting and the handler thread reads it for each
     * response; 500 makes every try fail.
     */
    private volatile int status = 200;
    private HttpServer server;
    private String url;
    private MQCrashService service;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port on loopback, and a backlog of 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context matches every path, including the /report path used in url.
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Copies the body one byte at a time until read returns -1 at end of stream.
            for (int b = in.read(); b >= 0; b = in.read()) {
                body.write(b);
            }
            bodies.add(body.toString("UTF-8"));
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // The URL uses the port actually bound, which is only known once the server exists.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    @After
    public void stopServer() {
        // Null in tests that never call service(), such as the broadcast URL test.
        if (service != null) {
            service.onDestroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private void service() {
        // Built and created afresh for each test; tests call this before posting.
        service = Robolectric.buildService(MQCrashService.class).create().get();
    }

    private void post(String gameId, String type) {
        MQUtils.postData(activity, gameId, url, JSON, type);
    }

    @Test
    public void reportIsSentAtOnce() throws Exception {
        service();
        post("1001", "report");
        assertTrue(waitFor(() -> bodies.size() == 1));
        assertEquals(JSON, bodies.get(0));
        // A report is sent straight away, so no timer is left running.
        assertNull(service.timer);
    }

    @Test
    public void stepIsSentByTheTimerWhichThenStops() throws Exception {
        service();
        post("1001", "step");
        // A step waits for the timer, and both conditions are polled together because the timer is
        // expected to be cleared once its tick has sent the body.
        assertTrue(waitFor(() -> bodies.size() == 1 && service.timer == null));
        assertEquals(JSON, bodies.get(0));
        // A successful send also clears the held report.
        assertNull(service.pendingReport);
    }

    @Test
    public void otherGamesReportsAreIgnored() throws Exception {
        service();
        post("2002", "report");
        post("2002", "step");
        // Runs the looper so both broadcasts are handled before checking that neither was kept.
        idle();
        assertNull(service.pendingReport);
        assertNull(service.timer);
        // If the 2002 posts had gone out, their bodies would arrive alongside this one.
        MQUtils.postData(activity, "1001", url, "{}", "report"); // a marker sent after them
        assertTrue(waitFor(() -> !bodies.isEmpty()));
        // Leaves time for any stray request to arrive before checking that the marker is the only
        // body.
        Thread.sleep(200);
        assertEquals(Arrays.asList("{}"), bodies);
    }

    @Test
    public void failedStepIsDroppedAfterThreeTries() throws Exception {
        // Set before creating the service so even the first try gets a 500.
        status = 500;
        service();
        post("1001", "step");
        assertTrue(waitFor(() -> bodies.size() == 1)); // the timer's first tick
        // Triggers the next try at once through the service's handler instead of waiting for
        // another timer tick.
        service.handler.sendEmptyMessage(0);
        assertTrue(waitFor(() -> bodies.size() == 2));
        // Lets the handler finish with the failed answer before the held report is read.
        Thread.sleep(200);
        idle();
        // The held report is the URL and the body joined by a bar.
        assertEquals("still pending after 2 tries", url + "|" + JSON, service.pendingReport);
        service.handler.sendEmptyMessage(0);
        // The third failure drops the report and stops the timer, after exactly three requests in
        // all.
        assertTrue(waitFor(() -> service.pendingReport == null && service.timer == null));
        assertEquals(3, bodies.size());
    }

    @Test
    public void errorAndStepReportsKeepTheirUrls() throws Exception {
        MQUtils.postError2(activity, "boom");
        MQUtils.postStepInfo2(2, 3, "loading");
        List<Intent> sent = new ArrayList<Intent>();
        // Other broadcasts may have been sent since launch, so only the crash action is kept, in
        // the order sent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.garririx.sdk.MQCrashService.Crash".equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        assertEquals(2, sent.size());
        check(sent.get(0), "http://crashnew.example/api/report.ashx", "report");
        check(sent.get(1), "http://crashnew.example/api/stepnew.ashx", "step");
        JSONObject error = new JSONObject(sent.get(0).getStringExtra("Log"));
        assertEquals("boom", error.getString("ExtInfo"));
        JSONObject step = new JSONObject(sent.get(1).getStringExtra("Log"));
        // ExtInfo starts with the given text and a space, followed by more text.
        assertTrue(step.getString("ExtInfo"), step.getString("ExtInfo").startsWith("loading "));
        assertEquals("2", step.getString("Step"));
        assertEquals("3", step.getString("SubStep"));
    }

    private static void check(Intent intent, String url, String type) throws Exception {
        assertEquals(url, intent.getStringExtra("Url"));
        assertEquals(type, intent.getStringExtra("Type"));
        // The broadcast is limited to this app's package.
        assertEquals("only this app hears it", RuntimeEnvironment.getApplication().getPackageName(), intent.getPackage());
        assertEquals("1001", intent.getStringExtra("GameID"));
        JSONObject log = new JSONObject(intent.getStringExtra("Log"));
        assertEquals("1001", log.getString("GameID"));
        assertEquals("2.0.2.9", log.getString("Version"));
        // Only the length of the device identifier is fixed: 36 characters.
        assertEquals(36, log.getString("DeviceIDentifier").length());
    }
}
