/*
 * Login screen that checks the typed email and password, then runs a background task against the
 * server communicator: login, creating this device, or a password reset. The field mTask holds the
 * task that is running and is cleared when it finishes or is cancelled; attemptLogin and the reset
 * button will not start a new task while it is set. Each task's onPostExecute turns the integer
 * result code into a toast, a field error, a follow-up dialog or finish(). A login that returns
 * DEVICE_NOT_FOUND can lead to CreateDeviceTask, which calls attemptLogin again on success. The
 * screen also closes itself on resume when the user is already logged in, and when a
 * STATUS_NEW_LOGIN broadcast arrives.
 */
package com.rendavan.frotcomfree.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.frotcomfree.R;
import com.rendavan.frotcomfree.exceptions.NoPermissionException;
import com.rendavan.frotcomfree.services.connection_components.ICommunicator;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.statics.Server;
import com.rendavan.frotcomfree.statics.User;
import com.rendavan.frotcomfree.util.HeightAnimation;
import com.rendavan.frotcomfree.util.LogHelper;
import com.rendavan.frotcomfree.util.MyBroadcastProcessor;
import com.rendavan.frotcomfree.util.MyBroadcastReceiver;
import com.rendavan.frotcomfree.util.Validations;

import java.util.Calendar;

public class LoginActivity extends AppCompatActivity implements MyBroadcastProcessor {

    /**
     * Intent extra key. When the extra is true, animationDone starts false, so the splash panel
     * shrinks once the window first gets focus.
     */
    public static String DO_ENTRY_ANIMATION = "com.rendavan.frotcomfree.activities.LoginActivity.do-entry-animation";
    /**
     * Defaults to true, so no splash animation runs unless the intent asks for one.
     */
    private boolean animationDone = true;
    private Handler animationHandler;
    private Runnable animationRunnable;
    private MyBroadcastReceiver receiver;
    private LogHelper log;

    private Server server;
    private User user;

    /* GRAPHIC BINDINGS */
    private View layout_splash;
    private View forgotPasswordView;
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;

    /* ASYNC INFO */
    private AsyncTask<Void, Void, Boolean> mTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new LogHelper(this.getClass());

        // Give this activity its view
        setContentView(R.layout.activity_login);

        // Hide Action Bar
        getSupportActionBar().hide();

        // Find view items
        mEmailView = (EditText) findViewById(R.id.login_field_username);
        mPasswordView = (EditText) findViewById(R.id.login_field_password);
        findViewById(R.id.login_btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(R.id.login_btn_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSignUp();
            }
        });
        findViewById(R.id.login_btn_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickForgotPassword();
            }
        });

        // Repeated quick taps on the copyright text open the hidden settings screen
        final Activity _this = this;
        findViewById(R.id.login_copyright).setOnClickListener(new View.OnClickListener() {
            private int count = 0;
            private long lastClickMillis = 0;
            @Override
            public void onClick(View view) {
                // The first tap sees lastClickMillis 0, so it resets count to 0. Each later tap
                // within 2000 ms of the previous one adds 1, so the 12th quick tap makes count 11
                // (>10) and opens settings. Any gap over 2 seconds starts the sequence over.
                if((System.currentTimeMillis() - lastClickMillis) > 2000)
                    count = 0;
                else
                    count++;
                lastClickMillis = System.currentTimeMillis();
                if (count > 10) {
                    count = 0;
                    log.debug("Hidden settings!");
                    startActivity(new Intent(_this, SettingsActivity.class));
                }
            }
        });

        mLoginFormView = findViewById(R.id.login_main_layout);
        mProgressView = findViewById(R.id.login_progress_bar);
        layout_splash = findViewById(R.id.login_layout_splash);
        forgotPasswordView = findViewById(R.id.login_btn_forgot_password);

        server = Server.getInstance();
        user = User.getInstance();

        // Prefills both fields from the stored user singleton.
        mEmailView.setText(user.getUsername());
        mPasswordView.setText(user.getPassword());

        if(user.isLoggedIn()){
            mPasswordView.setText(user.getPassword());
        }

        final TextView tv_copyright = (TextView) findViewById(R.id.login_copyright);
        tv_copyright.setText(String.format(getString(R.string.copyright), Calendar.getInstance().get(Calendar.YEAR)));

        // Inverts the extra: requesting the animation means it is not yet done.
        animationDone = !(getIntent().getBooleanExtra(DO_ENTRY_ANIMATION, false));
        // Paired with the unregister in onDestroy. processBroadcast closes this screen when
        // another part of the app reports a new login.
        receiver = new MyBroadcastReceiver(this, this);
        receiver.registerBroadcastReceiver(User.STATUS_NEW_LOGIN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        receiver.unregisterBroadcastReceiver();
        // A task still running must not call back into this destroyed screen.
        if (mTask != null)
            mTask.cancel(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a splash shrink that is still waiting. animationDone is already true by then, so
        // later focus changes do not schedule it again.
        if(animationHandler != null)
            animationHandler.removeCallbacks(animationRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears validation errors left from an earlier attempt.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        // Closes the screen if the user became logged in while it was in the background.
        if(user.isLoggedIn())
            this.finish();
    }

    /**
     * ANIMATE SPLASH – runs once, when the window first gets focus and an entry animation was requested
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus arrives after layout, so the main layout's height is known here. The splash is
        // stretched to that height to cover the form. After a 1000 ms delay it shrinks to 0 over
        // another 1000 ms.
        if (!animationDone) {
            animationDone = true;
            animationHandler = new Handler();
            layout_splash.getLayoutParams().height = findViewById(R.id.login_main_layout).getHeight();
            layout_splash.requestLayout();

            animationRunnable = new Runnable() {
                @Override
                public void run() { animaSplash(1000); }
            };
            animationHandler.postDelayed(animationRunnable, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving without stored credentials marks the application as down before closing.
        if(!user.hasCredentials()) {
            Device.getInstance().setApplicationDown();
        }
        finish();
    }


    /**
     * CLASS/BUTTON METHODS
     */

    private boolean checkPermissions(){
        // Reading the IMEI serves as the permission probe. If it throws, a permission request is
        // made and false is returned, so callers show a toast and stop. The user must tap again
        // after granting.
        try {
            Device.getInstance().tryGetIMEI(this);
        } catch (NoPermissionException e) {
            e.RequestForPermission();
            return false;
        }
        return true;
    }

    private void onClickSignUp(){
        log.debug("OnClickSignUp");
        if(!checkPermissions()){
            Toast.makeText(this, getString(R.string.permissions_error), Toast.LENGTH_SHORT).show();
            return;
        }
        String email = mEmailView.getText().toString();
        // Stores the typed, unvalidated email on the user before opening sign-up.
        user.setUsername(this, email);
        startActivity(new Intent(this, SignUpActivity.class));
    }

    private void onClickForgotPassword(){
        log.debug("OnClickForgotPassword");
        if(!checkPermissions()){
            Toast.makeText(this, getString(R.string.permissions_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Ignores the tap while another task is still running.
        if (mTask != null)
            return;

        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        // The username is saved before validation, so an invalid address is stored as well.
        user.setUsername(this, email);
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!Validations.isValidEmail(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {

            // Prepare AlertDialog
            final Activity _this = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.forgot_password_title));
            builder.setMessage(getString(R.string.forgot_password_message));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // mTask is checked again because a task may have started while the dialog was
                    // open. The email is read from the field again at confirm time, so edits made
                    // while the dialog was open are what gets sent.
                    if (mTask == null){
                        showProgress(true);
                        mTask = new ForgotPasswordTask(_this, mEmailView.getText().toString());
                        mTask.execute((Void) null);
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    private void animaSplash(int time) {
        // Animates the splash height from its current value down to 0, which uncovers the form
        // beneath.
        HeightAnimation a = new HeightAnimation(layout_splash, layout_splash.getHeight(), 0);
        a.setDuration(time);
        layout_splash.startAnimation(a);
    }

    private void attemptLogin() {
        // Only one task at a time: a second tap during a request does nothing.
        if (mTask != null)
            return;

        if(!checkPermissions()){
            Toast.makeText(this, getString(R.string.permissions_error), Toast.LENGTH_SHORT).show();
            return;
        }

        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Only the email is trimmed. The password is sent exactly as typed.
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // An empty password that Validations rejects ends up with the login_failed message in
        // place of error_field_required. The email checks run only when the password passes, so at
        // most one field shows an error.
        if (!Validations.isValidPassword(password)) {
            mPasswordView.setError(getString(R.string.login_failed));
            focusView = mPasswordView;
            cancel = true;
        } else if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!Validations.isValidEmail(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // focusView is the last field given an error, and it receives focus.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The trimmed email is stored before the request, so it is kept even if login fails.
            user.setUsername(this, email);
            showProgress(true);
            mTask = new UserLoginTask(this, email, password);
            mTask.execute((Void) null);
        }
    }

    private void showAlertDeviceNotFound(final String _username, final String _password) {

        // Prepare AlertDialog
        final Context _this = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alert_device_not_found_title));
        builder.setMessage(getString(R.string.alert_device_not_found_message));
        // The create-device task reuses the credentials from the failed login, not the current
        // field contents.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showProgress(true);
                mTask = new CreateDeviceTask(_this, _username, _password);
                mTask.execute((Void) null);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void showProgress(final boolean show) {
        // On API 13 and later the form and the spinner cross-fade. Visibility is set at once and
        // set again when each fade ends, so the end state holds even if the alpha animation is
        // replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Older versions swap visibility without animating.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void processBroadcast(Intent intent) {
        // A broadcast with no action is ignored before the comparison.
        if(intent == null || intent.getAction() == null) return;
        log.debug("ProcessBroadcast: "+intent.getAction());
        // STATUS_NEW_LOGIN is the only action acted on. Any other action is only logged.
        if (intent.getAction().equals(User.STATUS_NEW_LOGIN)) {
            finish();
        }
    }

    /**
     * ASYNC CLASSES
     */

    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mPassword;
        private int result;
        private Context context;

        UserLoginTask(Context context, String email, String password) {
            mEmail = email;
            mPassword = password;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The login result code is stored in the result field. The returned Boolean is always
            // true, so onPostExecute branches on result and ignores success.
            result = server.getCommunicator().login(mEmail.trim(), mPassword);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // mTask is cleared before the result is handled, so follow-ups such as the device
            // dialog or a new attempt can start a task.
            mTask = null;
            showProgress(false);

            // SUCCESS closes the screen, SERVER_NOT_RESPONDING reports no connection, and
            // NOT_AUTHORIZED marks the password field. DEVICE_NOT_FOUND offers to create the device.
            // Any other code is shown as an internal error.
            switch(result) {
                case ICommunicator.SUCCESS:
                    finish();
                    break;

                case ICommunicator.SERVER_NOT_RESPONDING:
                    Toast.makeText(context, getString(R.string.cant_connect_server), Toast.LENGTH_SHORT).show();
                    break;

                case ICommunicator.NOT_AUTHORIZED:
                    mPasswordView.setError(getString(R.string.login_failed));
                    mPasswordView.requestFocus();
                    break;

                case ICommunicator.DEVICE_NOT_FOUND:
                    showAlertDeviceNotFound(mEmail, mPassword);
                    break;

                default:
                    Toast.makeText(context, getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        /**
         * Runs instead of onPostExecute after cancel(false) in onDestroy. It still clears the
         * guard and restores the form.
         */
        @Override
        protected void onCancelled() {
            mTask = null;
            showProgress(false);
        }
    }

    public class CreateDeviceTask extends AsyncTask<Void, Void, Boolean> {

        private String username, password;
        private int result;
        private Context context;

        CreateDeviceTask(Context context, String username, String password) {
            this.username = username;
            this.password = password;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Asks the server to register this device under the given account and keeps the result
            // code for onPostExecute.
            result = server.getCommunicator().createThisDevice(username, password);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mTask = null;
            showProgress(false);

            switch(result) {

                case ICommunicator.SUCCESS:
                    Toast.makeText(context, getString(R.string.create_device_success), Toast.LENGTH_SHORT).show();
                    // After the device is created, attemptLogin logs in again with the values
                    // currently in the fields. It can proceed because mTask was cleared just
                    // above.
                    attemptLogin();
                    break;

                case ICommunicator.SERVER_NOT_RESPONDING:
                    Toast.makeText(context, getString(R.string.cant_connect_server), Toast.LENGTH_SHORT).show();
                    break;

                // A refused device creation is reported as a toast, not on a field, because the
                // dialog has no input to correct.
                case ICommunicator.NOT_AUTHORIZED:
                    Toast.makeText(context, getString(R.string.create_device_not_authorized), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    Toast.makeText(context, getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as the other tasks, so a cancelled creation does not leave the spinner
            // showing.
            mTask = null;
            showProgress(false);
        }
    }

    public class ForgotPasswordTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private Context context;
        private int result;

        ForgotPasswordTask(Context context, String email) {
            mEmail = email;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The email was checked only before the confirm dialog, and the field may have changed
            // since. It is trimmed here before the request.
            result = server.getCommunicator().resetPassword(mEmail.trim());
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing mTask first lets the user tap login or reset again right after the result.
            mTask = null;
            showProgress(false);

            switch(result) {
                case ICommunicator.SUCCESS:
                    Toast.makeText(context, getString(R.string.forgot_password_success), Toast.LENGTH_SHORT).show();
                    break;

                case ICommunicator.SERVER_NOT_RESPONDING:
                    Toast.makeText(context, getString(R.string.cant_connect_server), Toast.LENGTH_SHORT).show();
                    break;

                // NOT_AUTHORIZED is shown on the email field, not as a toast, so the user can
                // correct the address.
                case ICommunicator.NOT_AUTHORIZED:
                    mEmailView.setError(getString(R.string.forgot_password_failed));
                    mEmailView.requestFocus();
                    break;

                default:
                    Toast.makeText(context, getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // Restores the form and frees the guard when a reset is cancelled with the screen.
            mTask = null;
            showProgress(false);
        }
    }
}
