/*
 * Stand-in for the Louvre library's gallery picker: lists MediaStore's images of the given mime
 * types, one tick box each, takes up to the maximum and returns them as file URIs on Done.
 */
package com.andremion.louvre.home;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleryActivity extends Activity {

    public static final String EXTRA_MEDIA_TYPE_FILTER = "com.andremion.louvre.MEDIA_TYPE_FILTER";
    public static final String EXTRA_MAX_SELECTION = "com.andremion.louvre.MAX_SELECTION";
    private static final String EXTRA_SELECTION = "com.andremion.louvre.SELECTION";

    private final ArrayList<Uri> selection = new ArrayList<>();

    /** The images ticked in the picker, in the order they were ticked. */
    public static List<Uri> getSelection(Intent data) {
        return data.getParcelableArrayListExtra(EXTRA_SELECTION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> types = Arrays.asList(getIntent().getStringArrayExtra(EXTRA_MEDIA_TYPE_FILTER));
        int max = getIntent().getIntExtra(EXTRA_MAX_SELECTION, 0);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (!types.contains(c.getString(1))) {
                    continue;
                }
                Uri image = Uri.fromFile(new File(c.getString(0)));
                CheckBox row = new CheckBox(this);
                row.setText(image.getLastPathSegment());
                row.setOnCheckedChangeListener((box, ticked) -> {
                    if (!ticked) {
                        selection.remove(image);
                    } else if (selection.size() < max) {
                        selection.add(image);
                    } else {
                        box.setChecked(false);
                    }
                });
                list.addView(row);
            }
        }
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_SELECTION, selection));
            finish();
        });
        list.addView(done);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
