/*
 * Runs ImageManager's camera and gallery flows, answering each activity it starts for a result the
 * way Android would, and checks the requests and the OnImageSelected code sent to Lua. A
 * successful camera or gallery answer starts a crop request, and the answer to that crop ends the
 * flow. The codes seen here are 0 for a cropped image, 1 for a canceled camera, 5 for a canceled
 * crop after the camera, and 2 or 3 for a canceled or empty gallery pick in square or free mode.
 * copyToAlbum is checked through the media insert and the scanner broadcast.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.game.utils.modules.ImageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ImageJobsTest extends GameTestBase {
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    private ImageManager images() {
        return activity._getMainMgr()._getImageMgr();
    }

    /** Answers the activity last started for a result, as Android delivers it. */
    private IntentForResult answer(int resultCode, Uri data) {
        // Each answer consumes one pending request, so every call must follow exactly one activity
        // started for a result.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The file is written before delivery because the crop step that follows a camera answer
        // is given that same file.
        writeOutputBeforeOk(request.intent, resultCode);
        // A null URI delivers a null data intent, the empty answer the gallery tests rely on.
        shadowOf(activity).receiveResult(request.intent, resultCode, data == null ? null : new Intent().setData(data));
        return request;
    }

    private static String selected(int code) {
        // The temporary image name is fixed, so every selection reports the same file.
        return "OnImageSelected#{\"code\":" + code + ",\"name\":\"_tmp_img_.jpg\"}";
    }

    @Test
    public void cameraPhotoIsCroppedSquare() {
        images()._openCamera();
        File photo = new File(images()._getImageDir(), "_tmp_img_.jpg");
        IntentForResult camera = answer(Activity.RESULT_OK, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes straight to the temporary file, which the crop request then reads.
        assertEquals(Uri.fromFile(photo), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
        IntentForResult crop = answer(Activity.RESULT_OK, null);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(photo), crop.intent.getData());
        assertEquals(512, crop.intent.getIntExtra("outputX", 0));
        assertEquals(List.of(selected(0)), luaCalls());
    }

    @Test
    public void cancelledCameraOrCropAndStaleImage() throws Exception {
        images()._openCamera();
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(List.of(selected(1)), luaCalls());
        images()._openCamera();
        answer(Activity.RESULT_OK, null);
        File stale = new File(images()._getImageDir(), "_tmp_img_.jpg");
        // The OK camera answer left the photo on disk before the crop was canceled.
        assertTrue(stale.exists());
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(List.of(selected(5)), luaCalls());
        images()._openCamera();
        assertFalse("a stale image is deleted before a new pick", stale.exists());
    }

    @Test
    public void galleryImageIsCroppedSquareOrFree() {
        images()._openImages(true);
        IntentForResult gallery = answer(Activity.RESULT_OK, PICKED);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        IntentForResult square = answer(Activity.RESULT_OK, null);
        assertEquals(PICKED, square.intent.getData());
        assertEquals(1, square.intent.getIntExtra("aspectX", 0));
        // Square mode asks for a 1:1 crop at 512 pixels; free mode below leaves out both the ratio
        // and the size.
        assertEquals(512, square.intent.getIntExtra("outputY", 0));
        assertEquals(List.of(selected(0)), luaCalls());

        images()._openImages(false);
        answer(Activity.RESULT_OK, PICKED);
        IntentForResult free = answer(Activity.RESULT_OK, null);
        assertEquals(PICKED, free.intent.getData());
        assertFalse(free.intent.hasExtra("aspectX"));
        assertFalse(free.intent.hasExtra("outputX"));
        assertEquals(List.of(selected(0)), luaCalls());
    }

    @Test
    public void cancelledOrEmptyGallery() {
        images()._openImages(true);
        answer(Activity.RESULT_CANCELED, null);
        images()._openImages(true);
        answer(Activity.RESULT_OK, null);
        images()._openImages(false);
        answer(Activity.RESULT_CANCELED, null);
        images()._openImages(false);
        answer(Activity.RESULT_OK, null);
        assertEquals(List.of(selected(2), selected(2), selected(3), selected(3)), luaCalls());
        // A failed gallery pick starts no crop.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void copyToAlbum() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 4x4 PNG gives the album copy an image it can decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(images()._copyToAlbum(image.getPath()));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(image), broadcasts.get(0).getData());
        // A missing file makes the copy return false.
        assertFalse(images()._copyToAlbum(new File(activity.getCacheDir(), "missing.png").getPath()));
    }
}
