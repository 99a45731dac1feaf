/*
 * Runs TUTKService through Robolectric's service controller, after the TUTK plugin's
 * updateCurrenPort has registered the callback that the service answers. One test checks that a
 * started service maps local port 10000 to the device its UDID names, follows the device to a new
 * address once a forward fails, and frees the port when destroyed; the other checks the answers
 * for a null intent and for a local port already in use.
 */
package com.galnelix.edoc.tutk;

import static com.galnelix.edoc.tutk.TUTKTest.device;
import static com.galnelix.edoc.tutk.TUTKTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galnelix.edocMobile.CordovaHarness;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TUTKServiceTest {
    @Test
    public void mapsTheDevicePortUntilDestroyed() throws Exception {
        CordovaHarness app = new CordovaHarness();
        HttpServer first = device("UDID-SVC", "device A");
        app.exec("TUTK", "updateCurrenPort", "cbSvc", "[]"); // the service answers TUTK's last caller
        // The UDID extra names the device; startCommand(0, 1) hands this intent to onStartCommand
        // with flags 0 and start id 1.
        ServiceController<TUTKService> service = Robolectric.buildService(TUTKService.class,
                new Intent().putExtra("UDID", "UDID-SVC")).create().startCommand(0, 1);
        assertEquals("S01 cbSvc sTUTK conn success", app.next());
        // get returns the raw HTTP response with its headers, so only the end is compared with the
        // body.
        assertTrue(get(10000).endsWith("device A"));

        // the device moves: the failed forward reconnects the service
        first.stop(0);
        // Setting the same UDID again points it at the new server's port.
        HttpServer moved = device("UDID-SVC", "device B");
        String answer = "";
        // Up to 100 tries: an IOException means the tunnel is still down and waits 100 ms, while
        // an empty or old answer loops again at once.
        for (int i = 0; i < 100 && !answer.endsWith("device B"); i++) {
            try {
                answer = get(10000);
            } catch (IOException reconnecting) {
                Thread.sleep(100);
            }
        }
        assertTrue(answer.endsWith("device B"));

        service.destroy();
        // Waits for work queued on AsyncTask's serial executor, so the port check sees the state
        // after the destroy has been handled.
        CordovaHarness.awaitTasks();
        // Nothing listens on 10000 any more, so the connect is refused.
        assertThrows(ConnectException.class, () -> get(10000));
        moved.stop(0);
    }

    @Test
    public void reportsWhatFails() throws Exception {
        CordovaHarness app = new CordovaHarness();
        app.exec("TUTK", "updateCurrenPort", "cbNull", "[]");
        // The controller's startCommand would pass its own intent, so onStartCommand is called
        // directly to hand it null.
        Robolectric.buildService(TUTKService.class).create().get().onStartCommand(null, 0, 1);
        assertEquals("F09 cbNull sget null intent", app.next());

        HttpServer device = device("UDID-TAKEN", "device A");
        app.exec("TUTK", "updateCurrenPort", "cbTaken", "[]");
        // Holds 10000 on loopback so the service's mapping of that port fails; the socket closes
        // when the try block ends.
        try (ServerSocket taken = new ServerSocket(10000, 1, InetAddress.getLoopbackAddress())) {
            ServiceController<TUTKService> service = Robolectric.buildService(TUTKService.class,
                    new Intent().putExtra("UDID", "UDID-TAKEN")).create().startCommand(0, 1);
            // The pattern accepts any negative code.
            assertTrue(app.next().matches("F09 cbTaken sTUTK port mapping fail with code -\\d+"));
            assertEquals(TUTKService.CONNSTATE_DISCONNECTED, TUTKService.connState);
            // Destroys the service and drains the serial executor while 10000 is still held,
            // before the socket and the device server are released.
            service.destroy();
            CordovaHarness.awaitTasks();
        }
        device.stop(0);
    }
}
