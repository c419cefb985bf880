/*
 * Gates entry to the app behind a login check: stored credentials let it go straight to the main
 * screen, otherwise it shows a login form. The form's button sends the typed username and password
 * to a TwitterClient credential-verification request, and listener callbacks report the outcome.
 * On a 200 response the pair is saved to shared preferences, so later launches skip the form.
 * Every launch path, stored or fresh, ends in startFileSocialMainActivity, which forwards a share
 * intent to FSMain and finishes this screen.
 */
package com.elredor.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elredor.android.utils.TwitterClient;

import org.apache.http.HttpResponse;

/**Login screen.
 */
public class FSLogin extends Activity
{
    /**
     * Holds the private preferences file whose "username" and "password" keys decide in onCreate
     * whether the form is shown; written only after a 200 response.
     */
    private SharedPreferences settings;
    
    /**
     * Assigned only when onCreate shows the login layout; with stored credentials no layout is set
     * and both stay null.
     */
    private EditText userText;
    private EditText passText;
    
    /**
     * Created in the constructor and bound to the thread that builds the activity; the request
     * listener posts all dialog and toast work through it so that work runs on this handler's
     * thread.
     */
    private Handler handler;

    private ProgressDialog mProgressDialog;
    /**
     * Id passed to showDialog and dismissDialog; onCreateDialog builds the spinner only for this
     * value.
     */
    private static final int DIALOG_LOGIN_PROGRESS = 1;
    
    
    /**Settings name tag
     */
    public static final String PREFS_NAME = "FileSocialPrefs";

    /**Default constructor
     */
    public FSLogin() 
    {
        super();
        handler = new Handler();
    }

    /**Dialog creation
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;
        // Any id other than DIALOG_LOGIN_PROGRESS yields null. The spinner is cancelable, so the
        // user can back out of it while the request is still running.
        switch(id) 
        {
            case DIALOG_LOGIN_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage("Verifying login");
                dialog = mProgressDialog;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
    
    /**Login widget creation
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String username = settings.getString("username", null);
        String password = settings.getString("password", null);
        
        // Both keys must be present to skip the form; if either is missing the user logs in again.
        if(username == null || password == null)
        {
            setContentView(R.layout.login);
            //Swallow the return key
            userText = (EditText)findViewById(R.id.UserEditText);
            userText.setOnKeyListener(new View.OnKeyListener() 
            {
                public boolean onKey(View v, int keyCode, KeyEvent event) 
                {
                    // Returning true consumes Enter so the field ignores it; every other key
                    // returns false and falls through to normal editing.
                    if(keyCode == KeyEvent.KEYCODE_ENTER){return true;}
                    else{return false;}
                }
            });
            //Swallow the return key
            passText = (EditText)findViewById(R.id.PassEditText);
            passText.setOnKeyListener(new View.OnKeyListener() 
            {
                public boolean onKey(View v, int keyCode, KeyEvent event) 
                {
                    if(keyCode == KeyEvent.KEYCODE_ENTER){return true;}
                    else{return false;}
                }
            });
            //---login button ---
            ImageButton loginButton = (ImageButton)findViewById(R.id.LoginButton);
            loginButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                   twitterLogin();
                }
            });
        }
        else
        {
            // Passes on the launching intent so that a shared item reaches FSMain even when no
            // login is needed.
            startFileSocialMainActivity(getIntent());
        }
    }
    
    /**Save instance state
     */
    public void onSaveInstanceState(Bundle outState)
    {
        // Empties both fields when state is saved, so typed credentials are not carried over.
        userText.setText("");
        passText.setText("");
    }
    
/*Verifies the login information.
 **/
    private void twitterLogin()
    {
        // Both fields must be non-empty. For example, user "a" with a blank password shows the
        // error_empty_login toast and sends no request.
        if((userText.getText().toString().length() > 0) && (passText.getText().toString().length() > 0))
        {
            // The credentials are read from the fields now; the success branch reads them again
            // later to store them.
            TwitterClient twitterRequest = new TwitterClient(TwitterClient.VERIFY_CREDENTIALS, userText.getText().toString(), passText.getText().toString());
            twitterRequest.setListener(new TwitterClient.TwitterRequestListener() 
            {
                public void onRequestStarted()
                {
                    handler.post(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                            // Shows the spinner whose later dismissal is posted from
                            // onRequestFinished.
                            FSLogin.this.showDialog(DIALOG_LOGIN_PROGRESS);
                        }
                    });
                }
                
                public void onRequestFinished(HttpResponse r)
                {
                    // A null response is handled as a connection failure in the else branch below.
                    if(r != null)
                    {
                        // Only status 200 counts as success. Any other status, such as 401, shows
                        // "Login incorrect" and clears only the password, leaving the username for
                        // a retry.
                        if(r.getStatusLine().getStatusCode() == 200)
                        {
                            //---------------------------   
                            // Verify server response.
                            //---------------------------
                            // write the username/password to the preferences   
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("username", userText.getText().toString());
                            editor.putString("password", passText.getText().toString());

                            // Commit the edits   
                            editor.commit();
                            
                            handler.post(new Runnable() 
                            {
                                @Override
                                public void run() 
                                {
                                    FSLogin.this.dismissDialog(DIALOG_LOGIN_PROGRESS);
                                }
                            });
                            
                            // Called directly rather than through the handler, right after the
                            // dismissal is posted.
                            startFileSocialMainActivity(FSLogin.this.getIntent());
                        }
                        else
                        {
                            handler.post(new Runnable() 
                            {
                                @Override
                                public void run() 
                                {
                                    FSLogin.this.dismissDialog(DIALOG_LOGIN_PROGRESS);
                                    
                                    Toast toast = Toast.makeText(FSLogin.this, "Login incorrect", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    passText.setText("");
                                }
                            });
                        }
                    }
                    else
                    {
                        // The typed fields are left untouched here, so the user can retry with the
                        // same input.
                        handler.post(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                FSLogin.this.dismissDialog(DIALOG_LOGIN_PROGRESS);
                                
                                Toast toast = Toast.makeText(FSLogin.this, "Connection error", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }
                }
            });
            // Nothing is returned; the result arrives only through the listener set above.
            twitterRequest.start();
        }
        else
        {
            Toast toast = Toast.makeText(this, R.string.error_empty_login, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
    
/*Starts the FSMain activity.
 **/
    private void startFileSocialMainActivity(Intent sendIntent)
    {
        Intent intent = new Intent(FSLogin.this, FSMain.class);
        // Extras and action are copied only for an ACTION_SEND intent. A share intent from another
        // app therefore reaches FSMain intact, while any other launch starts FSMain with a bare
        // intent.
        if (sendIntent != null) {
            if(sendIntent.getAction() != null){
                if (sendIntent.getAction().equals(Intent.ACTION_SEND)) {                
                   
                    intent.putExtras(sendIntent);
                    intent.setAction(sendIntent.getAction());
                }
            }

        }
        // Finishing removes the login screen from the back stack, so pressing back in FSMain does
        // not return here.
        finish();
        startActivity(intent);
    }
}
