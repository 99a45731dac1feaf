/*
 * Tests the TUTK plugin through the Cordova bridge, where each device is a loopback HTTP server
 * whose address a system property ties to its UDID. Tests send startService, stopService,
 * isConnected and updateCurrenPort and read the answers in the order the page would, then prove
 * the tunnel with HTTP requests to local port 10000. isConnected answers 0 while not connected and
 * 2 once connected. The @After stopService, followed by awaitTasks, ends any tunnel so the next
 * test can map 10000 again; device and get are shared with TUTKServiceTest.
 */
package com.galnelix.edoc.tutk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.galnelix.edocMobile.CordovaHarness;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TUTKTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own MainActivity.
     */
    private final CordovaHarness app = new CordovaHarness();

    /** A device stand-in: an HTTP server on this machine that the UDID's setting points at. */
    static HttpServer device(String udid, String answer) throws IOException {
        // Port 0 lets the system pick a free port, so several device servers can run at once.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The length is counted in characters, which equals the byte count only for ASCII
            // answers such as "device A".
            exchange.sendResponseHeaders(200, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
        // The property outlives the test, so each test uses its own UDID; calling again with the
        // same UDID overwrites it, which is how a device moves to a new address.
        System.setProperty("tutk.device." + udid, "127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** What an HTTP request through the local port gets back. */
    static String get(int port) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A read that stalls fails after 5 s with an IOException instead of hanging the test.
            socket.setSoTimeout(5000);
            // HTTP/1.0 makes the server close after one response, so readAllBytes reaches the end;
            // the string also holds the status line and headers.
            socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
            return new String(socket.getInputStream().readAllBytes());
        }
    }

    /** Sends startService for the UDID, as the page does, and checks the local port it answers. */
    private void startService(String callbackId, String udid, int port) throws InterruptedException {
        app.exec("TUTK", "startService", callbackId, "[\"" + udid + "\"]");
        // Success carries the local port that was mapped.
        assertEquals("S01 " + callbackId + " n" + port, app.next());
    }

    @After
    public void stopTunnel() throws Exception {
        // Runs after every test, passing or failing; its answer is never read, and awaitTasks
        // waits for queued serial-executor work before the next test maps 10000.
        app.exec("TUTK", "stopService", "cbEnd", "[]");
        CordovaHarness.awaitTasks();
    }

    @Test
    public void opensTheTunnelToTheDevice() throws Exception {
        HttpServer device = device("UDID-OPEN", "device A");
        // the page asks the state while its startService still waits: both get their answer
        CountDownLatch connecting = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this blocking task holds back anything
        // queued after it until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                connecting.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the interrupted await cleared.
                Thread.currentThread().interrupt();
            }
        });
        app.exec("TUTK", "startService", "cb1", "[\"UDID-OPEN\"]");
        app.exec("TUTK", "isConnected", "cb2", "[]");
        // 0 while startService's work still waits behind the blocking task.
        assertEquals("S01 cb2 n0", app.next());
        connecting.countDown();
        // Once released, the waiting startService answers with port 10000.
        assertEquals("S01 cb1 n10000", app.next());
        assertTrue(get(10000).endsWith("device A"));
        app.exec("TUTK", "isConnected", "cb3", "[]");
        // 2 now that the tunnel is up.
        assertEquals("S01 cb3 n2", app.next());
        // already connected: stops first, so 10000 is free to map again
        startService("cb4", "UDID-OPEN", 10000);
        device.stop(0);
    }

    @Test
    public void closesTheTunnel() throws Exception {
        HttpServer device = device("UDID-CLOSE", "device A");
        startService("cb1", "UDID-CLOSE", 10000);
        app.exec("TUTK", "stopService", "cb2", "[]");
        // stopService answers only after the port is closed, so the request right after it is
        // refused.
        assertEquals("S01 cb2 sstop service success", app.next());
        assertThrows(ConnectException.class, () -> get(10000));
        app.exec("TUTK", "isConnected", "cb3", "[]");
        assertEquals("S01 cb3 n0", app.next());

        startService("cb4", "UDID-CLOSE", 10000);
        app.controller.pause().stop().destroy(); // the page is gone: only the port tells
        // Drains the serial executor so the port is probed only after queued work has finished.
        CordovaHarness.awaitTasks();
        assertThrows(ConnectException.class, () -> get(10000));
        device.stop(0);
    }

    private static NetworkInfo network(int type, String typeName, String extraInfo) {
        // newInstance takes no type name, so mTypeName is set by reflection; extra info is where a
        // Wi-Fi network's SSID is given.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf(info).setExtraInfo(extraInfo);
        return info;
    }

    private void broadcastWifi(ConnectivityManager connectivity, String ssid) {
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                network(ConnectivityManager.TYPE_WIFI, "WIFI", ssid));
        // Idling the main looper runs the receivers before this returns, so any answer they cause
        // is already queued.
        app.controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reconnectsWhenTheNetworkChanges() throws Exception {
        HttpServer device = device("UDID-NET", "device A");
        startService("cb1", "UDID-NET", 10000);
        // cbStay must stay unanswered while the network only repeats itself.
        app.exec("TUTK", "updateCurrenPort", "cbStay", "[]");
        ConnectivityManager connectivity = app.controller.get().getSystemService(ConnectivityManager.class);
        // mobile stays up beside Wi-Fi, and this Wi-Fi has no extra info: the same network twice
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "internet"));
        // Two broadcasts with the same Wi-Fi and no extra info count as no change.
        broadcastWifi(connectivity, null);
        broadcastWifi(connectivity, null);
        // Lets any work the broadcasts queued finish before the state is asked.
        CordovaHarness.awaitTasks();
        app.exec("TUTK", "isConnected", "cb2", "[]");
        assertEquals("S01 cb2 n2", app.next()); // a restart would have answered cbStay first

        app.exec("TUTK", "updateCurrenPort", "cbWait", "[]");
        // An SSID, quoted as Android reports it, makes this a new network: the tunnel restarts and
        // answers cbWait with its port.
        broadcastWifi(connectivity, "\"office\"");
        assertEquals("S01 cbWait n10000", app.next());
        assertTrue(get(10000).endsWith("device A"));
        device.stop(0);
    }

    @Test
    public void reconnectsWhenTheDeviceStopsAnswering() throws Exception {
        HttpServer first = device("UDID-MOVE", "device A");
        startService("cb1", "UDID-MOVE", 10000);
        // cbWait gets the port when the plugin reconnects.
        app.exec("TUTK", "updateCurrenPort", "cbWait", "[]");
        first.stop(0);
        // The UDID now points at the new server, so a reconnect finds device B.
        HttpServer moved = device("UDID-MOVE", "device B");
        try {
            get(10000); // the forward to the old address fails: the SDK reports a status change
        } catch (IOException cut) {
            // the tunnel drops this request
        }
        assertEquals("S01 cbWait n10000", app.next());
        // After the reconnect the same local port reaches device B.
        assertTrue(get(10000).endsWith("device B"));
        moved.stop(0);
    }

    @Test
    public void reportsWhatFails() throws Exception {
        HttpServer device = device("UDID-ERR", "device A");
        try (ServerSocket taken = new ServerSocket(10000, 1, InetAddress.getLoopbackAddress())) {
            // With 10000 held, the mapping moves on to 10001 and startService answers with that
            // port.
            startService("cb1", "UDID-ERR", 10001);
        }
        app.exec("TUTK", "stopService", "cb2", "[]");
        // Stopping still succeeds after that fallback.
        assertEquals("S01 cb2 sstop service success", app.next());

        app.exec("TUTK", "startService", "cb3", "[\"UDID-NONE\"]");
        // UDID-NONE has no property set, so no address is found and the connect fails with a
        // negative code.
        assertTrue(app.next().matches("F09 cb3 sTUTK conn fail with code -\\d+"));
        device.stop(0); // the device no longer answers
        app.exec("TUTK", "startService", "cb4", "[\"UDID-ERR\"]");
        // The property still points at the stopped server, so the device refuses and the connect
        // fails.
        assertTrue(app.next().matches("F09 cb4 sTUTK conn fail with code -\\d+"));

        app.exec("TUTK", "reboot", "cb5", "[]");
        // An unknown action such as reboot fails with a generic text.
        assertEquals("F09 cb5 sexecute fail!", app.next());
    }
}
