/*
 * Starts the Cordova host, then loads its start page; loadUrl has to follow super.onCreate, which
 * reads launchUrl from config.xml.
 */
package com.bratanex.mlab;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher: starts the Cordova host, which reads res/xml/config.xml and registers the
 * plugins it names.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
