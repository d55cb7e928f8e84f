package com.bratanex.mlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import com.andremion.louvre.home.GalleryActivity;
import com.bratanex.pluglouvre.Pluglouvre;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluglouvreTest {

    private JsSide js;

    @Before
    public void start() {
        js = new JsSide();
        js.index("/sdcard/a.jpg", "image/jpeg", "/sdcard/.thumbnails/a.jpg");
        js.index("/sdcard/b.gif", "image/gif", null);
        js.index("/sdcard/c.png", "image/png", "/sdcard/.thumbnails/c.jpg");
        js.index("/sdcard/d.png", "image/png", null);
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
        assertTrue(js.returnFrom(picker).endsWith(" s[{\"fullImage\":\"file:///sdcard/a.jpg\",\"thumb\":\"file:///sdcard/.thumbnails/a.jpg\"},"
                + "{\"fullImage\":\"file:///sdcard/c.png\",\"thumb\":\"file:///sdcard/.thumbnails/c.jpg\"}]"));
    }

    @Test
    public void pickerListsJpegAndPngUpToTheMaximum() throws Exception {
        List<CheckBox> rows = JsSide.rows(js.invoke("[{\"maxImages\":1}]"));
        assertEquals("[a.jpg, c.png, d.png]", rows.stream().map(CheckBox::getText).toList().toString());
        rows.get(0).setChecked(true);
        rows.get(1).setChecked(true);
        assertFalse(rows.get(1).isChecked());

        shadowOf(js.activity).getNextStartedActivityForResult();
        js.exec("invoke", "[{}]");
        assertEquals(999, shadowOf(js.activity).getNextStartedActivityForResult().intent
                .getIntExtra(GalleryActivity.EXTRA_MAX_SELECTION, 0));
    }

    @Test
    public void canceledPickerSendsNothing() throws Exception {
        GalleryActivity picker = js.invoke("[{}]");
        JsSide.rows(picker).get(0).setChecked(true);
        picker.onBackPressed();
        assertNull(js.returnFrom(picker));
    }

    @Test
    public void imageWithoutThumbnailRowGivesNullThumb() throws Exception {
        GalleryActivity picker = js.invoke("[{}]");
        JsSide.rows(picker).get(2).setChecked(true);
        JsSide.done(picker);
        assertTrue(js.returnFrom(picker).endsWith(" s[{\"fullImage\":\"file:///sdcard/d.png\",\"thumb\":\"file://null\"}]"));
    }
}
