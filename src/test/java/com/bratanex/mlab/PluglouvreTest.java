/*
 * Tests the Pluglouvre plugin end to end through JsSide, with a fresh app and four indexed images
 * per test, by checking the encoded messages the JS side receives. Cordova writes each message as
 * a length, then S or F, a keep-callback digit, the PluginResult status ordinal, the callback id
 * and the payload, where a leading s marks a string. So S01 is OK, F07 INVALID_ACTION, F08
 * JSON_EXCEPTION and F09 ERROR, none keeping the callback.
 */
package com.bratanex.mlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.CheckBox;

import com.andremion.louvre.home.GalleryActivity;
import com.bratanex.pluglouvre.Pluglouvre;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluglouvreTest {

    private JsSide js;
    private File mlabTemp;

    @Before
    public void start() {
        js = new JsSide();
        // a.jpg and c.png get thumbnails, b.gif is a type the picker leaves out, and d.png has
        // none.
        js.index("/sdcard/a.jpg", "image/jpeg", "/sdcard/.thumbnails/a.jpg");
        js.index("/sdcard/b.gif", "image/gif", null);
        js.index("/sdcard/c.png", "image/png", "/sdcard/.thumbnails/c.jpg");
        js.index("/sdcard/d.png", "image/png", null);
        mlabTemp = js.activity.getDir("mlabTemp", Context.MODE_PRIVATE);
    }

    @Test
    public void startRegistersThePlugin() {
        assertTrue(js.plugins.getPlugin("Pluglouvre") instanceof Pluglouvre);
    }

    @Test
    public void invokeSendsThePickedImagesWithTheirThumbnails() throws Exception {
        GalleryActivity picker = js.invoke("[{\"maxImages\":2}]");
        JsSide.rows(picker).get(0).setChecked(true);
        JsSide.rows(picker).get(1).setChecked(true);
        JsSide.done(picker);
        // With a maximum of 2 both ticks stick, and both picks come back as file URIs of their
        // paths and thumbnails.
        assertTrue(js.returnFrom(picker).endsWith(" s[{\"fullImage\":\"file:///sdcard/a.jpg\",\"thumb\":\"file:///sdcard/.thumbnails/a.jpg\"},"
                + "{\"fullImage\":\"file:///sdcard/c.png\",\"thumb\":\"file:///sdcard/.thumbnails/c.jpg\"}]"));
    }

    @Test
    public void pickerListsJpegAndPngUpToTheMaximum() throws Exception {
        List<CheckBox> rows = JsSide.rows(js.invoke("[{\"maxImages\":1}]"));
        // b.gif is absent, so the picker was asked for JPEG and PNG only; rows keep insertion
        // order.
        assertEquals("[a.jpg, c.png, d.png]", rows.stream().map(CheckBox::getText).toList().toString());
        rows.get(0).setChecked(true);
        rows.get(1).setChecked(true);
        // The second tick would exceed maxImages 1, so the picker undoes it.
        assertFalse(rows.get(1).isChecked());

        // Drops the first invoke's intent, so the next getNext returns the second invoke's.
        shadowOf(js.activity).getNextStartedActivityForResult();
        js.exec("invoke", "[{}]");
        // Without maxImages the plugin asks for 999.
        assertEquals(999, shadowOf(js.activity).getNextStartedActivityForResult().intent
                .getIntExtra(GalleryActivity.EXTRA_MAX_SELECTION, 0));
    }

    @Test
    public void canceledPickerSendsAnEmptyList() throws Exception {
        GalleryActivity picker = js.invoke("[{}]");
        JsSide.rows(picker).get(0).setChecked(true);
        picker.onBackPressed();
        // Back finishes the picker canceled, yet the plugin answers OK with an empty array despite
        // the ticked box.
        assertTrue(js.returnFrom(picker).endsWith(" S01 Pluglouvre1 s[]"));
    }

    @Test
    public void imageWithoutThumbnailRowHasNoThumb() throws Exception {
        GalleryActivity picker = js.invoke("[{}]");
        JsSide.rows(picker).get(2).setChecked(true);
        JsSide.done(picker);
        assertTrue(js.returnFrom(picker).endsWith(" s[{\"fullImage\":\"file:///sdcard/d.png\"}]"));
    }

    @Test
    public void prepareFileToUploadWritesIntoMlabTempOnly() throws Exception {
        for (String name : new String[] {"a.jpg", "c.png"}) {
            String reply = js.exec("prepareFileToUpload", "[{\"uri\":\"file:///sdcard/" + name + "\"}]");
            // The copy keeps its name inside the getDir directory, and the reply is its file URI.
            assertTrue(reply.endsWith(" sfile://" + new File(mlabTemp, name)));
            assertTrue(new File(mlabTemp, name).exists());
        }
        // The segment decodes to ../../x.png, which the plugin refuses on the third exec, so
        // nothing lands outside mlabTemp.
        assertTrue(js.exec("prepareFileToUpload", "[{\"uri\":\"content://media/external/images/media/..%2F..%2Fx.png\"}]")
                .contains(" F09 Pluglouvre3 sInvalid file name"));
        assertFalse(new File(mlabTemp, "../../x.png").exists());
        assertTrue(new File(mlabTemp, "d.png").mkdir());
        // A directory already named d.png makes the copy fail, giving ERROR.
        assertTrue(js.exec("prepareFileToUpload", "[{\"uri\":\"file:///sdcard/d.png\"}]").contains(" F09 Pluglouvre4 s"));
        // No uri key gives JSON_EXCEPTION.
        assertTrue(js.exec("prepareFileToUpload", "[{}]").endsWith(" F08 Pluglouvre5 sJSON error"));
    }

    @Test
    public void prepareFileToUploadOldRepliesFromTheThreadPool() throws Exception {
        // This action replies only after exec returns, so exec sees an empty queue and awaitReply
        // polls.
        assertNull(js.exec("prepareFileToUpload_OLD", "[{\"uri\":\"file:///sdcard/a.jpg\"}]"));
        assertTrue(js.awaitReply().endsWith(" sfile:///" + new File(mlabTemp, "a.jpg")));
        assertTrue(new File(mlabTemp, "a.jpg").exists());

        assertTrue(new File(mlabTemp, "d.png").mkdir());
        js.exec("prepareFileToUpload_OLD", "[{\"uri\":\"file:///sdcard/d.png\"}]");
        assertTrue(js.awaitReply().contains(" F09 Pluglouvre2 s"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertTrue(js.exec("delete", "[{}]").endsWith(" F07 Pluglouvre1 sInvalid action"));
    }

    @Test
    public void thumbnailsOfKnownPathsOnly() {
        // Only c.png has a thumbnail row among these paths; an unindexed path gives null.
        assertEquals("/sdcard/.thumbnails/c.jpg", Pluglouvre.getThumbnailPath(js.activity, "/sdcard/c.png"));
        assertNull(Pluglouvre.getThumbnailPath(js.activity, "/sdcard/x.png"));

        Bitmap micro = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        ShadowMediaStore.setStubBitmapForThumbnails(micro);
        // ShadowMediaStore returns the set bitmap, so assertSame shows getThumbnail passes
        // MediaStore's bitmap through.
        assertSame(micro, Pluglouvre.getThumbnail(js.activity.getContentResolver(), "/sdcard/a.jpg"));
        assertNull(Pluglouvre.getThumbnail(js.activity.getContentResolver(), "/sdcard/x.png"));
    }

    @Test
    public void getResizedBitmapFitsTwoThousandSquare() {
        Bitmap wide = Bitmap.createBitmap(4000, 1000, Bitmap.Config.ARGB_8888);
        Bitmap resized = ((Pluglouvre) js.plugins.getPlugin("Pluglouvre")).getResizedBitmap(wide, 0, 0);
        // 4000x1000 halved to fit 2000 keeps the 4:1 ratio, and the source bitmap is recycled.
        assertEquals("2000x500", resized.getWidth() + "x" + resized.getHeight());
        assertTrue(wide.isRecycled());
    }
}
