package com.galnelix.edocMobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity and talks to its plugins as the page's cordova.exec does. */
public final class CordovaHarness {
    public final ActivityController<MainActivity> controller;
    public final CordovaWebView webView;
    private final NativeToJsMessageQueue queue;
    private final ArrayDeque<String> results = new ArrayDeque<>();

    public CordovaHarness() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = ReflectionHelpers.getField(controller.get(), "appView");
        queue = ReflectionHelpers.getField(webView, "nativeToJsMessageQueue");
        queue.setBridgeMode(0); // keep results queued for the page to poll
    }

    public void exec(String service, String action, String callbackId, String jsonArgs) {
        webView.getPluginManager().exec(service, action, callbackId, jsonArgs);
    }

    /** The next result the page would read, e.g. "S01 cb1 n1" or "F09 cb2 sexecute fail!", or null after 10 s. */
    public String poll() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; results.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String encoded = queue.popAndEncode(false);
            while (encoded != null && !encoded.isEmpty() && !encoded.equals("*")) {
                int space = encoded.indexOf(' ');
                int messageEnd = space + 1 + Integer.parseInt(encoded.substring(0, space));
                results.add(encoded.substring(space + 1, messageEnd));
                encoded = encoded.substring(messageEnd);
            }
            if (results.isEmpty()) Thread.sleep(20);
        }
        return results.poll();
    }

    public String next() throws InterruptedException {
        String result = poll();
        assertNotNull("no result reached the page", result);
        return result;
    }

    /** Waits until the AsyncTasks started so far on the serial executor have ended. */
    public static void awaitTasks() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
