/*
 * Tests FSLogin's sign-in and FSMain's logout against a TwitterStub that is made fresh for each
 * test and stopped after it. The tests read FSLogin's preferences to see what was kept. The
 * password wonderland is expected to be accepted. Sign-in answers after the click returns, so the
 * tests wait for a toast or for FSLogin to finish; only the empty-field refusal is checked at
 * once.
 */
package com.elredor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import com.elredor.android.stubs.TwitterStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {
    private TwitterStub twitter;
    private SharedPreferences prefs;

    @Before
    public void startTwitter() throws Exception {
        twitter = new TwitterStub();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(FSLogin.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void stopTwitter() {
        // Also runs after anUnreachableServiceIsAConnectionError has already stopped it, so a
        // second stop must do no harm.
        twitter.stop();
    }

    /**
     * Returns right after the click, without waiting for the answer.
     */
    private FSLogin logIn(Intent launch, String user, String password) {
        FSLogin login = Robolectric.buildActivity(FSLogin.class, launch).setup().get();
        ((EditText) login.findViewById(R.id.UserEditText)).setText(user);
        ((EditText) login.findViewById(R.id.PassEditText)).setText(password);
        login.findViewById(R.id.LoginButton).performClick();
        return login;
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnythingIsSent() {
        FSLogin login = logIn(new Intent(), "alice", "");
        // Checked right after the click, because this refusal comes before anything is sent.
        assertEquals(login.getString(R.string.error_empty_login), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("username"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        FSLogin login = logIn(new Intent(), "alice", "wrong");
        waitFor(() -> "Login incorrect".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal empties the password field and stores nothing.
        assertEquals("", text(login, R.id.PassEditText));
        assertFalse(prefs.contains("username"));
    }

    @Test
    public void theRightAccountIsStoredAndTheSharedFileHandedOn() {
        Uri shared = Uri.parse("file:///sdcard/a.jpg");
        FSLogin login = logIn(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared), "alice", "wonderland");
        // FSLogin finishes once the account is accepted and FSMain has been started.
        waitFor(login::isFinishing);
        assertEquals("wonderland", prefs.getString("password", null));
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(FSMain.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, main.getAction());
        // The share intent's action and stream reach FSMain unchanged.
        assertEquals(shared, main.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void anUnreachableServiceIsAConnectionError() {
        // Stopped before sign-in, so the request cannot connect.
        twitter.stop();
        logIn(new Intent(), "alice", "wonderland");
        waitFor(() -> "Connection error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.contains("username"));
    }

    @Test
    public void storedCredentialsGoStraightOnAndLogoutEndsTheSession() {
        storeCredentials("bob", "builder");
        FSMain main = openMain(new Intent()).get();
        // Logout ends the session, as endedSessions records, clears both stored keys and finishes
        // FSMain.
        shadowOf(main).clickMenuItem(R.id.logout_item);
        waitFor(() -> twitter.endedSessions.contains("bob"));
        assertFalse(prefs.contains("username") || prefs.contains("password"));
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        // With no stored credentials, the login screen stays, showing its button, instead of
        // handing on.
        FSLogin login = Robolectric.buildActivity(FSLogin.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.LoginButton));
    }
}
