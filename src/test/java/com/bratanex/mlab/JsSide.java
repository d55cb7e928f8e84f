/*
 * Drives the app under Robolectric as the page's JavaScript would. The constructor registers
 * MediaProvider, starts MainActivity, does Cordova's gap_init handshake to learn the bridge secret
 * and keeps the _cordovaNative interface. Tests then call index, then exec or invoke, then rows,
 * done and returnFrom, in that order. Callback ids count every exec on one instance: Pluglouvre1,
 * Pluglouvre2 and so on.
 */
package com.bratanex.mlab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.provider.MediaStore.Images;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.andremion.louvre.home.GalleryActivity;
import com.android.providers.media.MediaProvider;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity with the MediaStore stand-in and plays the JS side as cordova.js does. */
class JsSide {

    final MainActivity activity;
    final PluginManager plugins;
    private final ExposedJsApi bridge;
    private final int secret;
    private int callbackId;

    JsSide() {
        // Registered before the activity starts, so that MediaStore URIs reach MediaProvider from
        // the first query.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CordovaActivity gives its web view the id 100.
        WebView web = activity.findViewById(100);
        plugins = ((CordovaWebViewEngine.EngineView) web).getCordovaWebView().getPluginManager();
        JsPromptResult prompt = new JsPromptResult(r -> { });
        // The gap_init prompt sets the bridge mode (0 here) and answers with the secret that every
        // later exec and retrieve must pass; the bridge rejects a wrong one.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(web).getJavascriptInterface("_cordovaNative");
    }

    /** Indexes an image as the media scanner would, with its MINI_KIND thumbnail if not null. */
    void index(String path, String mimeType, String thumb) {
        ContentValues row = new ContentValues();
        row.put(Images.Media.DATA, path);
        row.put(Images.Media.MIME_TYPE, mimeType);
        // The new row's URI ends in its _id, which links the thumbnail row below to this image.
        String id = activity.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, row).getLastPathSegment();
        if (thumb != null) {
            row.clear();
            row.put(Images.Thumbnails.DATA, thumb);
            row.put(Images.Thumbnails.IMAGE_ID, id);
            row.put(Images.Thumbnails.KIND, Images.Thumbnails.MINI_KIND);
            activity.getContentResolver().insert(Images.Thumbnails.EXTERNAL_CONTENT_URI, row);
        }
    }

    /** Calls the plugin as cordova.exec does; returns the encoded replies sent meanwhile. */
    String exec(String action, String args) throws Exception {
        // The bridge returns whatever is queued once the plugin's execute returns, or null, so a
        // reply sent later from another thread is missing here.
        return bridge.exec(secret, "Pluglouvre", action, "Pluglouvre" + ++callbackId, args);
    }

    /** The replies sent since the last call, or null. */
    String retrieve() throws Exception {
        return bridge.retrieveJsMessages(secret, false);
    }

    /** Waits up to five seconds for replies sent from another thread, or returns null. */
    String awaitReply() throws Exception {
        String reply = null;
        // 100 tries of 50 ms make the five seconds; the loop stops at the first non-null batch.
        for (int i = 0; i < 100 && (reply = retrieve()) == null; i++) {
            Thread.sleep(50);
        }
        return reply;
    }

    /** Calls invoke and opens the picker from the intent that MainActivity started. */
    GalleryActivity invoke(String args) throws Exception {
        exec("invoke", args);
        // peek leaves the intent queued for returnFrom, and the picker built from it sees the
        // extras the plugin set.
        return Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Hands the finished picker's result back to MainActivity; returns the replies it made. */
    String returnFrom(Activity picker) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers the picker's result code and data to MainActivity's onActivityResult under the
        // original request code; a canceled picker gives null data.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return retrieve();
    }

    /** The picker's tick boxes, in its order. */
    static List<CheckBox> rows(Activity picker) {
        ViewGroup list = list(picker);
        List<CheckBox> rows = new ArrayList<>();
        // The last child is the Done button, so it is left out.
        for (int i = 0; i < list.getChildCount() - 1; i++) {
            rows.add((CheckBox) list.getChildAt(i));
        }
        return rows;
    }

    /** Clicks Done, which follows the last row. */
    static void done(Activity picker) {
        ViewGroup list = list(picker);
        list.getChildAt(list.getChildCount() - 1).performClick();
    }

    private static ViewGroup list(Activity picker) {
        // Follows GalleryActivity's layout: content root, its ScrollView, then the LinearLayout of
        // rows.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) scroll.getChildAt(0);
    }
}
