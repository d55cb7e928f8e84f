package com.bratanex.pluglouvre;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.andremion.louvre.Louvre;
import com.andremion.louvre.home.GalleryActivity;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pluglouvre extends CordovaPlugin {


    /**
     * Passed to Louvre and checked in onActivityResult to recognise the picker's result.
     */
    private static final int LOUVRE_REQUEST_CODE = 0;


    /**
     * Overwritten by each execute call and read by onActivityResult.
     */
    private CallbackContext callbackContext;
    private JSONObject params;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // The optional maxImages caps the selection and defaults to 999.
        if (action.equals("invoke")) {
            this.callbackContext = callbackContext;
            this.params = args.getJSONObject(0);
            int max = 999;
            if (params.has("maxImages")){
                max = params.getInt("maxImages");
            }
            Louvre.init(cordova.getActivity())
                    .setRequestCode(LOUVRE_REQUEST_CODE)
                    .setMediaTypeFilter("image/jpeg",
                        "image/png"
                )
                .setMaxSelection(max)
                    .open();

            // Routes the picker's activity result to this plugin's onActivityResult.
            cordova.setActivityResultCallback(this);

            // Returning true leaves the callback open; the reply comes later from
            // onActivityResult.
            return true;


        } else if (action.equals("prepareFileToUpload")) {

            this.callbackContext = callbackContext;
            this.params = args.getJSONObject(0);
            String uriProp = "uri";

            int max = 999;
            if (params.has("maxImages")) {
                max = params.getInt("maxImages");
            }

            // A missing "uri" key makes getString throw JSONException, which leaves execute before
            // any reply.
            String fileName = params.getString(uriProp);

            ContentResolver contentResolver = cordova.getActivity().getContentResolver();

            try {

                Uri uri = Uri.parse(fileName);

                Bitmap image = MediaStore.Images.Media.getBitmap(contentResolver, uri);
                String fileNameWithExtension = uri.getLastPathSegment();

                String imagePath = saveToInternalStorage(image, fileNameWithExtension);

                callbackContext.success("file://" + imagePath);
            } catch (IOException e) {
                e.printStackTrace();
                // Decoding errors and a rejected file name both reach JavaScript as the exception
                // message.
                callbackContext.error(e.getMessage());
            }

            return true;


        } else if (action.equals("prepareFileToUpload_OLD")) {

            // Does the same work on Cordova's thread pool, so decoding and writing do not block
            // the calling thread.
            this.callbackContext = callbackContext;
            this.params = args.getJSONObject(0);
            String uriProp = "uri";

            int max = 999;
            if (params.has("maxImages")) {
                max = params.getInt("maxImages");
            }

            // Declared final so that the Runnable below can capture it.
            final String fileName = params.getString(uriProp);
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    ContentResolver contentResolver = cordova.getActivity().getContentResolver();

                    try {

                        Uri uri = Uri.parse(fileName);

                        Bitmap image = MediaStore.Images.Media.getBitmap(contentResolver, uri);
                        String fileNameWithExtension = uri.getLastPathSegment();

                        String imagePath = saveToInternalStorage(image, fileNameWithExtension);

                        // callbackContext here is the execute parameter captured by the Runnable,
                        // not the field, so a later execute call cannot redirect this reply.
                        callbackContext.success("file:///" + imagePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }

                }
            });

            return true;


        }

        // Cordova treats false as an unrecognised action.
        return false;
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any other request code or result is handed to the base class; a closed picker is
        // answered with an empty list.
        if (requestCode == LOUVRE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Each URI's path is used as a file path and as the MediaStore DATA value in the
            // thumbnail lookup.
            List<Uri> selection = GalleryActivity.getSelection(data);

            ArrayList<Photo> photos = new ArrayList<Photo>();

            for (Uri image : selection) {
                String imagePath = image.getPath();
                // thumb is null when MediaStore has no matching image or mini-thumbnail.
                String thumb = getThumbnailPath(cordova.getActivity().getApplicationContext(), imagePath);
                photos.add(new Photo(imagePath,thumb));
            }
            Gson gson = new Gson();
            String processedImages = gson.toJson(photos);
            Log.d("mlab", "processedImages imagePath photos" + processedImages);

            callbackContext.success(processedImages);

        } else {
            if (requestCode == LOUVRE_REQUEST_CODE) {
                callbackContext.success("[]");
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The field names become the JSON keys that JavaScript reads.
     */
    class Photo {
        public String fullImage;
        public String thumb;
        Photo(String path, String thumb){
            this.fullImage = "file://"+path;
            this.thumb = thumb == null ? null : "file://"+thumb;
        }
    }

    /**
     * Runs two queries: it looks up the image's _ID by its DATA path, then looks up the
     * mini-thumbnail for that ID and returns its DATA path, or null.
     */
    public static String getThumbnailPath(Context ctx, String originalImagePath) {
        Cursor c = null;
        long originalImageId = -1;
        // try to retrieve the image id
        String[] projection = {MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = {originalImagePath};
        c = ctx.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection,
                selectionArgs, null);

        if (c != null && c.moveToFirst()) {
            // If no row matches, originalImageId stays -1, and the thumbnail query below is still
            // made with it.
            originalImageId = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
        }
        // Each cursor is closed before the variable is reused for the second query.
        if (c != null) {
            c.close();
        }

        // thumbnails
        String thumbnailImagePath = null;
        c = MediaStore.Images.Thumbnails
                .queryMiniThumbnail(ctx.getContentResolver(),
                        originalImageId,
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            thumbnailImagePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
        }
        if (c != null) {
            c.close();
        }

        // return thumbnail path only
        return thumbnailImagePath;
    }


    /**
     * Uses the same _ID lookup by path, then returns the MICRO_KIND thumbnail bitmap, or null when
     * no row matches; the cursor is closed on both paths.
     */
    public static Bitmap getThumbnail(ContentResolver cr, String path) {

        Cursor ca = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null);
        if (ca != null && ca.moveToFirst()) {
            int id = ca.getInt(ca.getColumnIndex(MediaStore.MediaColumns._ID));
            ca.close();
            return MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null );
        }

        if (ca != null) {
            ca.close();
        }
        return null;

    }
    /**
     * Scales to fit within 2000x2000 while keeping the aspect ratio, using one ratio for both
     * axes; for example, 4000x3000 gives min(0.5, 0.667) = 0.5, so 2000x1500, and 1000x500 is
     * enlarged by min(2, 4) = 2 to 2000x1000.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int maxWidth =2000;
        int maxHeight =2000;

        float scaleHeight =   maxHeight /(float)height;
        float scaleWidth = maxWidth / (float)width;

        float ratio = Math.min(scaleWidth,scaleHeight);

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(ratio, ratio);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        // The input bitmap is recycled, so callers must not use bm afterwards.
        bm.recycle();
        return resizedBitmap;

    }

    /**
     * Draws the image onto a new destWidth x destHeight ARGB canvas. The scale fits the image into
     * 1280x720, and the image is centred on the other axis; for example, 1000x1000 gives scaleX
     * 1.28 and scaleY 0.72, so it is drawn at 720x720, and for a 1280-wide destination dx = (1280
     * - 720) / 2 = 280.
     */
    Bitmap resizeBitmap(Bitmap image, int destWidth, int destHeight) {
        Bitmap background = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);

        float originalWidth = image.getWidth();
        float originalHeight = image.getHeight();

        Canvas canvas = new Canvas(background);

        float scale = 0f;
        float dx = 0f, dy = 0f;

        float scaleX = 1280 / originalWidth;
        float scaleY = 720 / originalHeight;

        if (scaleX < scaleY) {
            scale = scaleX;
            dy = (destHeight - originalHeight * scale) * 0.5f;
        }
        else {
            scale = scaleY;
            dx = (destWidth - originalWidth * scale) * 0.5f;
        }

        Matrix transformation = new Matrix();
        transformation.postTranslate(dx, dy);
        // preScale after postTranslate makes the matrix translate(scale(p)), so points are scaled
        // first and then shifted by dx and dy.
        transformation.preScale(scale, scale);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        canvas.drawBitmap(image, transformation, paint);

        return background;
    }


    /**
     * Writes to the external storage root, but exceptions are only printed, not rethrown, so it
     * returns a path even when nothing was written.
     */
    private String saveToInternalStorageNO(Bitmap bitmapImage, String fileName){
        File directory = Environment.getExternalStorageDirectory();

        File mypath=new File(directory,fileName);

        FileOutputStream fos = null;
        try {
            if (!isInsideDirectory(directory, mypath)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream

            bitmapImage.compress(Bitmap.CompressFormat.WEBP, 75, fos);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        bitmapImage.recycle();
        return mypath +"/"+fileName;

    }

    /**
     * getDir creates the "mlabTemp" app-private directory if it is missing. A file with the same
     * name is overwritten.
     */
    private String saveToInternalStorage(Bitmap bitmapImage, String fileName) throws IOException {
        ContextWrapper cw = new ContextWrapper(cordova.getActivity());
        File directory = cw.getDir("mlabTemp", Context.MODE_PRIVATE);
        Log.d("MLAB app dir", cw.getFilesDir().getAbsolutePath());
        File mypath=new File(directory,fileName);

        FileOutputStream fos = null;
        try {
            // Rejects names such as "../x" that resolve outside the directory; the exception goes
            // on to the caller, so nothing is written.
            if (!isInsideDirectory(directory, mypath)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // The stream is opened only after the path check passes; the bitmap is then written as
            // WEBP at quality 75.
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream

            bitmapImage.compress(Bitmap.CompressFormat.WEBP, 75, fos);

        } catch (Exception e) {
            e.printStackTrace();
            // Because only IOException can arise in the try block, rethrowing fits the method's
            // throws IOException clause.
            throw e;
        } finally {
            // Closing in finally releases the file handle on failure too; errors on close are only
            // logged.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Recycling is reached only after a successful write, and callers must not reuse the
        // bitmap afterwards.
        bitmapImage.recycle();
        return mypath.getPath();

    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling
        // such as ".../app_mlabTemp2/x" from matching ".../app_mlabTemp".
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
