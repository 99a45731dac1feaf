/*
 * Starts MainActivity through the harness and checks that both plugins are registered under the
 * names the other tests call, and that the web view loaded the launch page.
 */
package com.galnelix.edocMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cdv.apolkingg8.ImageRotate.ImageRotate;
import com.galnelix.edoc.tutk.TUTK;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsCordovaWithBothPlugins() {
        CordovaHarness app = new CordovaHarness();
        PluginManager plugins = app.webView.getPluginManager();
        assertTrue(plugins.getPlugin("TUTK") instanceof TUTK);
        assertTrue(plugins.getPlugin("ImageRotate") instanceof ImageRotate);
        // This URL is the launchUrl that MainActivity's onCreate loads.
        assertEquals("https://localhost/index.html", app.webView.getUrl());
    }
}
