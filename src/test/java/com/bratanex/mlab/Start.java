/*
 * Runs the picker round trip on a real directory and prints the raw bridge messages: images are
 * indexed in sorted name order, every row is ticked, and each picked fullImage URI goes through
 * prepareFileToUpload. It needs -Dimages naming a readable directory.
 */
package com.bratanex.mlab;

import android.widget.CheckBox;

import com.andremion.louvre.home.GalleryActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The README's start: runs the app under Robolectric on the images of -Dimages=DIR, picks them all
 * with maxImages -Dmax=N, prepares each for upload and prints what the JS side receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        JsSide js = new JsSide();
        File dir = new File(System.getProperty("images"));
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File image : files) {
            // Maps a name like PHOTO.JPG to image/jpg, which becomes image/jpeg below; any other
            // name, the thumbs folder included, stays unchanged and is skipped.
            String type = image.getName().toLowerCase().replaceAll(".*\\.(jpe?g|png|gif)$", "image/$1");
            if (type.startsWith("image/")) {
                File thumb = new File(dir, "thumbs/" + image.getName());
                js.index(image.getPath(), type.replace("jpg", "jpeg"), thumb.exists() ? thumb.getPath() : null);
            }
        }
        String max = System.getProperty("max");
        GalleryActivity picker = js.invoke(max == null ? "[{}]" : "[{\"maxImages\":" + max + "}]");
        for (CheckBox row : JsSide.rows(picker)) {
            // Ticks past the maximum are undone by the picker, so only the first max rows stay
            // picked.
            row.setChecked(true);
        }
        JsSide.done(picker);
        String reply = js.returnFrom(picker);
        System.out.println("invoke: " + reply);
        // The JSON array follows the first " s", the string marker after the callback id.
        JSONArray photos = new JSONArray(reply.substring(reply.indexOf(" s") + 2));
        for (int i = 0; i < photos.length(); i++) {
            String uri = photos.getJSONObject(i).getString("fullImage");
            System.out.println("prepareFileToUpload " + uri + ": " + js.exec("prepareFileToUpload", "[{\"uri\":\"" + uri + "\"}]"));
        }
    }
}
