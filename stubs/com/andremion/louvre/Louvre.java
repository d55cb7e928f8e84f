/*
 * Stand-in for the Louvre gallery picker library, which no reachable registry serves: only the
 * builder calls that Pluglouvre makes, opening this stubs/ folder's GalleryActivity.
 */
package com.andremion.louvre;

import android.app.Activity;
import android.content.Intent;

import com.andremion.louvre.home.GalleryActivity;

public class Louvre {

    private final Activity activity;
    private int requestCode;
    private int maxSelection;
    private String[] mediaTypeFilter;

    private Louvre(Activity activity) {
        this.activity = activity;
    }

    public static Louvre init(Activity activity) {
        return new Louvre(activity);
    }

    public Louvre setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Louvre setMediaTypeFilter(String... mediaTypeFilter) {
        this.mediaTypeFilter = mediaTypeFilter;
        return this;
    }

    public Louvre setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
        return this;
    }

    /** Starts the picker for result on the activity given to init, with the request code. */
    public void open() {
        Intent intent = new Intent(activity, GalleryActivity.class)
                .putExtra(GalleryActivity.EXTRA_MEDIA_TYPE_FILTER, mediaTypeFilter)
                .putExtra(GalleryActivity.EXTRA_MAX_SELECTION, maxSelection);
        activity.startActivityForResult(intent, requestCode);
    }
}
