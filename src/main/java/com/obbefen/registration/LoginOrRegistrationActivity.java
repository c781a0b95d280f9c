/*
 * Sends the typed credentials to the account service on a background thread and acts on the answer
 * on the main thread. Both buttons start an AccountTask, differing only in its flag and in whether
 * the email is passed. The task leaves usr, token and message in its fields. onPostExecute treats
 * a non-null token as success and calls onLoggedIn; otherwise it shows the failure text in the
 * error view.
 */
package com.obbefen.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import base.hubble.constants.Login;
import base.hubble.meapi.User;
import base.hubble.meapi.user.LoginResponse;
import base.hubble.meapi.user.UserInformation;

import com.jalbebex.petcam.R;

import java.io.IOException;

/**
 * Log-in screen: logs in to an account, or registers a new one. Either way the token and the user
 * name are stored and the post-login sync starts.
 */
public class LoginOrRegistrationActivity extends ActionBarActivity {
    /**
     * Looked up once in onCreate, then read by the click listeners and the task.
     */
    private EditText userName;
    private EditText email;
    private EditText password;
    private TextView error;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_login_or_registration);
        userName = (EditText) findViewById(R.id.login_username);
        email = (EditText) findViewById(R.id.login_email);
        password = (EditText) findViewById(R.id.login_password);
        error = (TextView) findViewById(R.id.login_error);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // null holds the email slot, so the password is always params[2]. The user name is
                // trimmed, but the password is sent as typed.
                new AccountTask(false).execute(userName.getText().toString().trim(), null,
                        password.getText().toString());
            }
        });
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AccountTask(true).execute(userName.getText().toString().trim(),
                        email.getText().toString().trim(), password.getText().toString());
            }
        });
    }

    /**
     * Stores the token and user name under the keys the rest of the app reads, then starts the
     * post-login sync.
     */
    private void onLoggedIn(String usr, String token) {
        SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("string_PortalToken", token);
        editor.putString("string_PortalUsr", usr);
        // commit writes synchronously, so the values are stored before the next screen starts and
        // can read them.
        editor.commit();
        Intent i = new Intent(this, UserLoginActivity.class);
        i.putExtra(Login.bool_isLoggedIn, true);
        i.putExtra(Login.STR_USER_TOKEN, token);
        // If UserLoginActivity is already in the back stack, the activities above it are removed.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // Closes the login screen, so Back does not return to it.
        finish();
    }

    /**
     * Logs in (params: user, unused, password) or registers (params: user, email, password) off
     * the main thread; the server's message is shown when it refuses.
     */
    private class AccountTask extends AsyncTask<String, Void, Void> {
        private final boolean register;
        /**
         * Written in doInBackground and read in onPostExecute on the main thread.
         */
        private String usr;
        private String token;
        private String message;

        AccountTask(boolean register) {
            this.register = register;
        }

        @Override
        protected void onPreExecute() {
            // Hides the previous attempt's error before each new one.
            error.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(String... params) {
            usr = params[0];
            try {
                if (register) {
                    UserInformation res = User.register(usr, params[1], params[2]);
                    if (res != null && res.isSucceed()) {
                        token = res.getAuthenticationToken();
                    } else if (res != null) {
                        message = res.getMessage();
                    }
                } else {
                    LoginResponse res = User.login(usr, params[2]);
                    if (res != null && res.isSucceed()) {
                        token = res.getAccessToken();
                    } else if (res != null) {
                        message = res.getMessage();
                    }
                }
            } catch (IOException e) {
                // A network failure shows the server-problem text rather than the generic failure.
                message = getString(R.string.there_are_some_problems_contacting_the_server_please_try_again_later_);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A token is the only test of success, whatever message was set.
            if (token != null) {
                onLoggedIn(usr, token);
            } else {
                // Falls back in order: the server's message, then a text chosen by the register
                // flag. For example, a login with no response shows the login_failed text.
                error.setText(message != null ? message : getString(register ? R.string.registration_failed : R.string.login_failed));
                error.setVisibility(View.VISIBLE);
            }
        }
    }
}
