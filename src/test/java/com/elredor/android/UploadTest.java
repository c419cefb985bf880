/*
 * End-to-end upload tests: a file is shared to FSMain and Upload is pressed. Results are then read
 * from UploadServerStub's uploads map, the dialogs, the notification and the clipboard. The server
 * keeps uploads in a JUnit TemporaryFolder, which is made and deleted around each test, and the
 * server is stopped after each test. Uploads finish after the click returns, so the tests wait for
 * the link dialog, a toast or progress.
 */
package com.elredor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elredor.android.stubs.UploadServerStub;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UploadServerStub server;

    @Before
    public void startServer() throws Exception {
        // The server's storage lives inside the temporary folder.
        server = new UploadServerStub(folder.getRoot());
        // Stored before each test; a test may store other credentials to change what the next
        // upload sends.
        storeCredentials("alice", "wonderland");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** FSMain with the file shared to it and the comment typed. */
    private ActivityController<FSMain> chosen(File file, String comment) {
        ActivityController<FSMain> main = openMain(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        ((EditText) main.get().findViewById(R.id.CommentEditText)).setText(comment);
        return main;
    }

    private static AlertDialog linkDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded here; only a showing dialog
        // counts, so a link dialog dismissed earlier is not taken for a new one.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static ProgressDialog progressDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing() ? (ProgressDialog) dialog : null;
    }

    /**
     * After a finished or cancelled upload the form is reset: no file, no comment, and Upload
     * disabled.
     */
    private static void assertCleared(FSMain main) {
        assertEquals(main.getString(R.string.no_file_selected_label), text(main, R.id.FileNameTextView));
        assertEquals("", text(main, R.id.CommentEditText));
        assertFalse(main.findViewById(R.id.UploadButton).isEnabled());
    }

    @Test
    public void uploadStoresTheFileNotifiesTheLinkAndOpensIt() throws Exception {
        File file = makeFile("photo.jpg", 300_000);
        FSMain main = chosen(file, "look at this").get();
        main.findViewById(R.id.UploadButton).performClick();
        // The link dialog is the last step of a successful upload.
        waitFor(() -> linkDialog() != null);
        // The progress dialog may already be dismissed, so every dialog shown so far is searched.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));

        UploadServerStub.Upload stored = server.uploads.values().iterator().next();
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(stored.file.toPath()));
        assertEquals("look at this", stored.message);
        // No status id is recorded while the post box is unchecked; the next test checks it.
        assertNull(stored.statusId);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification opens the link, which is also the link dialog's title.
        String url = shadowOf(notification.contentIntent).getSavedIntent().getDataString();
        assertEquals(url, shadowOf(linkDialog()).getTitle().toString());
        // The server serves the stored bytes at that link.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }

        // Item 0 opens the link in a viewer; item 1 copies it.
        shadowOf(linkDialog()).clickOnItem(0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        assertCleared(main);
    }

    @Test
    public void uploadAndPostPostsTheCommentAndCopiesTheLink() throws Exception {
        FSMain main = chosen(makeFile("clip.mp4", 200_000), "posted").get();
        ((CheckBox) main.findViewById(R.id.PostCheckBox)).setChecked(true);
        // With posting on, the server records a status id for the upload.
        main.findViewById(R.id.UploadButton).performClick();
        waitFor(() -> linkDialog() != null);

        UploadServerStub.Upload stored = server.uploads.values().iterator().next();
        assertEquals("posted", stored.message);
        assertNotNull(stored.statusId);
        shadowOf(linkDialog()).clickOnItem(1);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String url = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The link ends with the upload's key in the server's map.
        assertTrue(url.endsWith("/media/" + server.uploads.keySet().iterator().next()));
        assertCleared(main);

        // a second upload's link dialog shows its own link
        Intent browse = chooseOption(main, 4);
        // A second file is chosen through the browser's result.
        shadowOf(main).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(makeFile("two.txt", 100))));
        main.findViewById(R.id.UploadButton).performClick();
        // The first link dialog was dismissed, so this waits for the second.
        waitFor(() -> linkDialog() != null);
        assertEquals(2, server.uploads.size());
        String second = shadowOf(linkDialog()).getTitle().toString();
        assertNotEquals(url, second);
        shadowOf(linkDialog()).clickOnItem(1);
        assertEquals(second, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theServersRefusalIsShownAndATryAgainSendsTheFile() throws Exception {
        // A password the server refuses. Credentials are read when Upload is pressed, as the retry
        // below shows without reopening FSMain.
        storeCredentials("alice", "stale");
        FSMain main = chosen(makeFile("photo.jpg", 1000), "x").get();
        main.findViewById(R.id.UploadButton).performClick();
        // The server's refusal message is shown as a toast.
        waitFor(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.uploads.isEmpty());

        // the refused file goes up whole when tried again
        storeCredentials("alice", "wonderland");
        main.findViewById(R.id.UploadButton).performClick();
        waitFor(() -> linkDialog() != null);
        assertEquals(1000, server.uploads.values().iterator().next().file.length());
    }

    @Test
    public void theProgressFollowsTheServerAndCancelDropsTheUpload() throws Exception {
        // 40,000,000 bytes, large enough for progress to be seen moving before the upload ends.
        FSMain main = chosen(makeFile("big.zip", 40_000_000), "big").get();
        main.findViewById(R.id.UploadButton).performClick();
        waitFor(() -> progressDialog() != null && progressDialog().getProgress() > 0);
        ProgressDialog progress = progressDialog();
        // The maximum is the file size in bytes.
        assertEquals(40_000_000, progress.getMax());
        int seen = progress.getProgress();
        // Progress must move again, so it follows the transfer and does not jump straight to the
        // end.
        waitFor(() -> progress.getProgress() > seen);

        // The positive button cancels the upload.
        progress.getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getString(R.string.cancel_upload).equals(ShadowToast.getTextOfLatestToast()));
        assertCleared(main);
        // A cancelled upload leaves nothing stored on the server.
        assertTrue(server.uploads.isEmpty());
    }

    @Test
    public void aRotationKeepsTheRunningUpload() throws Exception {
        ActivityController<FSMain> controller = chosen(makeFile("big.zip", 40_000_000), "turned");
        controller.get().findViewById(R.id.UploadButton).performClick();
        waitFor(() -> progressDialog() != null && progressDialog().getProgress() > 0);
        FSMain before = controller.get();
        // Recreates FSMain as a configuration change does; the upload has to keep running across
        // it.
        controller.recreate();
        assertNotSame(before, controller.get());
        // Robolectric keeps managed dialogs outside the saved state: show the progress dialog (id 1)
        // again, as Android's restoreManagedDialogs does after a rotation.
        controller.get().showDialog(1);
        waitFor(() -> linkDialog() != null);
        // The upload finishes after the rotation and still carries the comment typed before it.
        assertEquals("turned", server.uploads.values().iterator().next().message);
        shadowOf(linkDialog()).clickOnItem(0);
        // The link opens from the new activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());
    }
}
