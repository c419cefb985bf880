/*
 * Robolectric tests of what FSMain and IFileBrowser show and accept: browsing to a file and
 * confirming it, the comment counter, files shared in or kept across saved state, and files
 * refused for their size or place. One more test checks that the compiled R ids match those aapt
 * wrote. Every test starts with credentials stored, so openMain passes through FSLogin without a
 * sign-in. Browse's option 4 is the one that opens the file browser for a result.
 */
package com.elredor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.elredor.android.utils.IFileBrowser;
import com.elredor.android.utils.IFileList;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AppScreensTest extends AppTestBase {

    @Before
    public void signedIn() {
        storeCredentials("alice", "wonderland");
    }

    /**
     * Reads one column of a list row; String.valueOf lets icon resource ids compare as strings,
     * and an absent value reads as null.
     */
    private static String row(ListView list, int position, String key) {
        return String.valueOf(((IFileList) list.getAdapter().getItem(position)).get(key));
    }

    @Test
    public void aaptGivesEachResourceTheIdThatRJavaGives() throws Exception {
        String aapt = new String(Files.readAllBytes(Paths.get("target/aapt/R.java")), StandardCharsets.UTF_8);
        // Group 1 matches a nested class line, which sets the resource type for the fields after
        // it; groups 2 and 3 match a field written as name=0x..., so int arrays and decimal values
        // are skipped.
        Matcher entry = Pattern.compile("class (\\w+) \\{|int (\\w+)=(0x\\w+);").matcher(aapt);
        String type = null;
        int checked = 0;
        while (entry.find()) {
            if (entry.group(1) != null) {
                type = entry.group(1);
                continue;
            }
            // The nested class is found by its binary name, R$type, and the static field is read
            // with a null receiver.
            int id = Class.forName(R.class.getName() + "$" + type).getField(entry.group(2)).getInt(null);
            // Integer.decode reads the 0x prefix as hexadecimal, and on a mismatch the message
            // names type.field.
            assertEquals(type + "." + entry.group(2), (int) Integer.decode(entry.group(3)), id);
            checked++;
        }
        // Guards against the pattern matching almost nothing, which would otherwise pass.
        assertTrue(checked > 60);
    }

    @Test
    public void browsingTheFileTreeSelectsTheConfirmedFile() throws Exception {
        FSMain main = openMain(new Intent()).get();
        Intent browse = chooseOption(main, 4);
        IFileBrowser browser = Robolectric.buildActivity(IFileBrowser.class, browse).setup().get();
        // The browser starts in its home folder; the test relies on that being the external
        // storage directory, where makeFile writes.
        File home = new File(text(browser, R.id.CurrentPathTextView));
        File docs = new File(home, "docs");
        new File(docs, "old").mkdirs();
        makeFile("song.mp3", 10);
        File notes = makeFile("docs/notes.txt", 20);
        // The files are made after the browser has listed home, so Home is clicked to list it
        // again.
        browser.findViewById(R.id.HomeImageButton).performClick();

        ListView list = browser.findViewById(R.id.FileListView);
        // The folder is expected first, and song.mp3 with the audio icon last.
        assertEquals("docs", row(list, 0, IFileList.FILE_NAME));
        assertEquals(String.valueOf(R.drawable.ibrowser_mime_audio), row(list, list.getCount() - 1, IFileList.FILE_ICON));
        // Clicking a folder row opens it.
        list.performItemClick(null, 0, 0);
        assertEquals(docs.getPath(), text(browser, R.id.CurrentPathTextView));
        assertEquals("old", row(list, 0, IFileList.FILE_NAME));
        assertEquals(String.valueOf(R.drawable.ibrowser_mime_text), row(list, 1, IFileList.FILE_ICON));
        browser.findViewById(R.id.UpImageButton).performClick();
        assertEquals(home.getPath(), text(browser, R.id.CurrentPathTextView));
        // Back returns to the folder seen before Up, so it follows history rather than the tree.
        browser.findViewById(R.id.BackImageButton).performClick();
        assertEquals(docs.getPath(), text(browser, R.id.CurrentPathTextView));

        // Clicking a file asks for confirmation, and the browser finishes only after the positive
        // button, possibly on a later looper turn, hence the wait.
        list.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(browser::isFinishing);
        assertEquals(Uri.fromFile(notes), shadowOf(browser).getResultIntent().getData());
        // Robolectric does not pass results between activities, so the browser's result is handed
        // to FSMain here.
        shadowOf(main).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals("notes.txt", text(main, R.id.FileNameTextView));
        assertTrue(main.findViewById(R.id.UploadButton).isEnabled());
    }

    @Test
    public void theCounterShowsCharactersLeftAndLongerCommentsAreCut() {
        FSMain main = openMain(new Intent()).get();
        EditText comment = main.findViewById(R.id.CommentEditText);
        // An empty comment leaves all 140 characters; five letters leave 135.
        assertEquals("140", text(main, R.id.CharsTextView));
        comment.setText("hello");
        assertEquals("135", text(main, R.id.CharsTextView));
        // 150 x characters, ten over the limit, are cut to 140, leaving 0 on the counter.
        comment.setText(new String(new char[150]).replace('\0', 'x'));
        assertEquals(140, comment.getText().length());
        assertEquals("0", text(main, R.id.CharsTextView));
    }

    @Test
    public void aSharedFileReachesTheUploadScreenThroughTheLogin() throws Exception {
        File photo = makeFile("shared.jpg", 1000);
        // The share intent goes to FSLogin, which hands it on to FSMain.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        FSMain main = openMain(send).get();
        assertEquals("shared.jpg", text(main, R.id.FileNameTextView));
        assertTrue(main.findViewById(R.id.UploadButton).isEnabled());
    }

    @Test
    public void savedStateBringsBackTheFileAndComment() throws Exception {
        File photo = makeFile("kept.png", 500);
        ActivityController<FSMain> first = openMain(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        ((EditText) first.get().findViewById(R.id.CommentEditText)).setText("my comment");
        Bundle state = new Bundle();
        first.saveInstanceState(state);

        // This FSMain gets no intent, so the file can come back only from the saved Bundle.
        FSMain again = Robolectric.buildActivity(FSMain.class).setup(state).get();
        assertEquals("kept.png", text(again, R.id.FileNameTextView));
        assertEquals("my comment", text(again, R.id.CommentEditText));
        assertTrue(again.findViewById(R.id.UploadButton).isEnabled());
    }

    @Test
    public void dataFolderEmptyAndOversizedFilesAreRefused() throws Exception {
        FSMain main = openMain(new Intent()).get();
        Intent browse = chooseOption(main, 4);
        // A file inside the app's own data folder is refused even though it holds 10 bytes.
        File own = new File(main.getApplicationInfo().dataDir, "files/own.txt");
        own.getParentFile().mkdirs();
        new RandomAccessFile(own, "rw").setLength(10);
        File empty = makeFile("empty.txt", 0);
        File big = new File(empty.getParentFile(), "big.zip");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // One byte over 50 MiB, that is 52,428,801 bytes.
            file.setLength(50 * 1024 * 1024 + 1);
        }
        // a refused file leaves no earlier choice selected under another file's stream
        shadowOf(main).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(makeFile("fine.txt", 10))));
        assertTrue(main.findViewById(R.id.UploadButton).isEnabled());
        String[] toasts = { "File size is 0", main.getString(R.string.error_file_size), "File not valid" };
        File[] files = { empty, big, own };
        // Each file is paired with the toast at the same index.
        for (int i = 0; i < files.length; i++) {
            shadowOf(main).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(files[i])));
            // Always true, so this returns after one idle of the main looper, which shows the
            // posted toast.
            waitFor(() -> true);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertFalse(main.findViewById(R.id.UploadButton).isEnabled());
            assertEquals(main.getString(R.string.no_file_selected_label), text(main, R.id.FileNameTextView));
        }
    }
}
