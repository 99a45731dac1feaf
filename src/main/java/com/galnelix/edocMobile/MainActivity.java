package com.galnelix.edocMobile;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app's start: Cordova's activity, which reads res/xml/config.xml and opens its web view. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
