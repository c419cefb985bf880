/*
 * Static helpers shared by the test classes. storeCredentials writes the preferences that FSLogin
 * reads, and openMain then follows FSLogin's handoff to FSMain. chooseOption drives Browse, and
 * waitFor lets work on other threads post to the main thread. openMain expects credentials to be
 * stored first, since it builds FSMain from the intent FSLogin started.
 */
package com.elredor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as a user would, from FSLogin, and waits for what its threads post. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static void storeCredentials(String user, String password) {
        // commit() writes at once, so the next activity built sees the account.
        RuntimeEnvironment.getApplication().getSharedPreferences(FSLogin.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("username", user).putString("password", password).commit();
    }

    /** FSLogin with stored credentials hands the intent on to FSMain, which is started here. */
    static ActivityController<FSMain> openMain(Intent launch) {
        FSLogin login = Robolectric.buildActivity(FSLogin.class, launch).setup().get();
        // Robolectric records a started activity instead of launching it, so FSMain is built here
        // from that intent, with its action and extras.
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(FSMain.class, next).setup();
    }

    /** Taps Browse and the options dialog's item; the intent that the item starts for a result. */
    static Intent chooseOption(FSMain main, int item) {
        main.findViewById(R.id.BrowseButton).performClick();
        // The item order used by the tests: 0 images, 1 videos, 2 photo capture, 3 video capture,
        // 4 the file browser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls for up to 30 seconds, idling the main looper before each check so that Runnables
        // posted from other threads run; a condition already true returns after one idle.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting");
    }

    static File makeFile(String name, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Makes any folders named in the path, such as docs for docs/notes.txt.
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeded with the size, so equal sizes give equal contents on every run; a size of 0 gives
        // an empty file.
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    static String text(Activity activity, int id) {
        // Works for EditText ids too, since EditText is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
