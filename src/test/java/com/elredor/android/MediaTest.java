/*
 * Tests the Browse options that go through the media store: gallery picks, photos and videos
 * returned as URIs, a photo returned only as a bitmap, and an id the store does not hold. A
 * MediaStoreStub is registered under the authority media before FSMain opens, so MediaStore
 * content URIs resolve to it. Each result is then handed to FSMain as the chosen app would return
 * it.
 */
package com.elredor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elredor.android.stubs.MediaStoreStub;

import java.io.File;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MediaTest extends AppTestBase {
    private FSMain main;
    private ContentResolver resolver;

    @Before
    public void openMainWithTheMediaStore() {
        Robolectric.buildContentProvider(MediaStoreStub.class).create("media");
        storeCredentials("alice", "wonderland");
        main = openMain(new Intent()).get();
        resolver = main.getContentResolver();
    }

    /** A media store entry with some bytes, as the gallery or camera app leaves it. */
    private Uri media(Uri collection, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        Uri uri = resolver.insert(collection, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // Writes 1234 bytes, since an empty file is refused with File size is 0.
            out.write(new byte[1234]);
        }
        return uri;
    }

    private void assertSelected(String name) {
        // Polls, because the name may be set after work off the main thread.
        waitFor(() -> name.equals(text(main, R.id.FileNameTextView)));
        assertTrue(main.findViewById(R.id.UploadButton).isEnabled());
    }

    @Test
    public void galleryPicksAreSelected() throws Exception {
        Intent images = chooseOption(main, 0);
        assertEquals(Intent.ACTION_GET_CONTENT, images.getAction());
        assertEquals("image/*", images.getType());
        // A content URI from the store, expected to show its display name.
        shadowOf(main).receiveResult(images, Activity.RESULT_OK, new Intent().setData(media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cat.jpg")));
        assertSelected("cat.jpg");

        Intent videos = chooseOption(main, 1);
        assertEquals("video/*", videos.getType());
        // A plain file URI is accepted too and shows the file's own name.
        Uri file = Uri.fromFile(makeFile("DCIM/walk.mp4", 500));
        shadowOf(main).receiveResult(videos, Activity.RESULT_OK, new Intent().setData(file));
        assertSelected("walk.mp4");
    }

    @Test
    public void aPhotoWithOnlyABitmapIsStoredScannedAndSelected() {
        // a media store that can't keep the photo is an error, not a crash
        File store = new File(Environment.getExternalStorageDirectory(), "media");
        // delete() succeeds only on an existing, empty folder, so this also checks that the store
        // folder was there and empty.
        assertTrue(store.delete());
        Bitmap lost = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // Option 2 is image capture; the result carries only a thumbnail Bitmap in the data extra,
        // as ACTION_IMAGE_CAPTURE returns when no output URI was given.
        shadowOf(main).receiveResult(chooseOption(main, 2), Activity.RESULT_OK, new Intent().putExtra("data", lost));
        waitFor(() -> main.getString(R.string.error_retrieving_media).equals(ShadowToast.getTextOfLatestToast()));
        // Restores the folder so that the second capture can be kept.
        assertTrue(store.mkdir());

        Intent camera = chooseOption(main, 2);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // A photo kept from a bitmap is expected to show as Image.
        assertSelected("Image");
    }

    @Test
    public void photoAndVideoUrisAreScannedAndSelected() throws Exception {
        Intent camera = chooseOption(main, 2);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "snap.jpg")));
        assertSelected("snap.jpg");

        // Option 3 is video capture.
        Intent video = chooseOption(main, 3);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        shadowOf(main).receiveResult(video, Activity.RESULT_OK, new Intent().setData(media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4")));
        assertSelected("clip.mp4");
    }

    @Test
    public void anUnknownRecordingIsAnError() {
        Intent video = chooseOption(main, 3);
        // No entry with id 999 was inserted in this test.
        shadowOf(main).receiveResult(video, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/999")));
        waitFor(() -> main.getString(R.string.error_retrieving_media).equals(ShadowToast.getTextOfLatestToast()));
        // Nothing stays selected after the failure.
        assertFalse(main.findViewById(R.id.UploadButton).isEnabled());
    }
}
