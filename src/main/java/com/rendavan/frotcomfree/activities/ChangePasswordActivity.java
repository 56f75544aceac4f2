/*
 * Lets the logged-in user change the account password. The click handler validates the three
 * fields locally and, if all pass, starts a background task that sends the username, the stored
 * current password and the new one to the server communicator. The task's result code decides the
 * message, and on success the screen closes and the user is logged out with the password cleared.
 * While a request runs, the form is dimmed and disabled, and the task field blocks a second
 * submit.
 */
package com.rendavan.frotcomfree.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rendavan.frotcomfree.R;
import com.rendavan.frotcomfree.services.connection_components.ICommunicator;
import com.rendavan.frotcomfree.statics.Server;
import com.rendavan.frotcomfree.statics.User;
import com.rendavan.frotcomfree.util.LogHelper;

public class ChangePasswordActivity extends AppCompatActivity {

    // UI references.
    private EditText password_editText;
    private EditText new_password_editText;
    private EditText new_password_confirm_editText;
    /**
     * Non-null while a request runs. It is cleared in onPostExecute and onCancelled and checked at
     * the top of changepassClick so repeat taps are ignored.
     */
    private ChangePasswordTask changepassTask = null;
    private LinearLayout layout_content;
    private ProgressBar progressBar;

    private LogHelper log;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new LogHelper(this.getClass());
        log.info("OnCreate");


        setContentView(R.layout.activity_change_password);

        password_editText = (EditText) findViewById(R.id.changepass_field_password);
        new_password_editText = (EditText) findViewById(R.id.changepass_field_new_password);
        new_password_confirm_editText = (EditText) findViewById(R.id.changepass_field_confirm_new_password);
        layout_content = (LinearLayout) findViewById(R.id.changepass_content);
        progressBar = (ProgressBar) findViewById(R.id.changepass_progress_bar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                log.debug("Toolbar Home Click");
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void clearErrors()
    {
        password_editText.setError(null);
        new_password_editText.setError(null);
        new_password_confirm_editText.setError(null);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, whose error is set on that field
     * and focused. The order is: empty fields, then the current password against the one stored in
     * User, then the length and ';' rule for each field, then the confirmation match.
     */
    public void changepassClick(View view) {

        if (changepassTask != null) {
            return;
        }

        final String password = password_editText.getText().toString();
        final String newPassword = new_password_editText.getText().toString();
        final String confirmPassword = new_password_confirm_editText.getText().toString();

        clearErrors();

        // Check for a valid password
        EditText focusView = null;
        // focusView staying null is what marks every check as passed.
        String error = "";

        if (password.length() < 1)
        {
            error = getString(R.string.error_field_required);
            focusView = password_editText;
        }
        else if (newPassword.length() < 1)
        {
            error = getString(R.string.error_field_required);
            focusView = new_password_editText;
        }
        else if (confirmPassword.length() < 1)
        {
            error = getString(R.string.error_field_required);
            focusView = new_password_confirm_editText;
        }
        else if (!password.equals(User.getInstance().getPassword()))
        {
            error = getString(R.string.error_incorrect_password);
            focusView = password_editText;
        }
        else if (!isValidPassword(password))
        {
            error = getString(R.string.error_invalid_password);
            focusView = password_editText;
        }
        else if (!isValidPassword(newPassword))
        {
            error = getString(R.string.error_invalid_password);
            focusView = new_password_editText;
        }
        else if (!isValidPassword(confirmPassword))
        {
            error = getString(R.string.error_invalid_password);
            focusView = new_password_confirm_editText;
        }
        else if (!confirmPassword.equals(newPassword))
        {
            error = getString(R.string.error_password_does_not_match);
            focusView = new_password_confirm_editText;
        }

        if (focusView != null)
        {
            focusView.setError(error);
            focusView.requestFocus();
        }
        else
        {
            showProgress(true);
            changepassTask = new ChangePasswordTask( this, newPassword);
            changepassTask.execute((Void) null);
        }
    }

    /**
     * Needs at least 7 characters and no ';'. Example: "abc1234" passes, "abc123" fails with 6
     * characters, "abc;1234" fails on the semicolon, and null fails.
     */
    public static boolean isValidPassword(String password) {
        return password!=null && password.length() >= 7 && !password.contains(";");
    }

    /**
     * Shows the progress UI and disables the form.
     */
    private void showProgress(final boolean show) {
        // View alpha exists only from Honeycomb on; older devices just get the controls disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            layout_content.setAlpha(show ? 0.5f : 1);
        }

        setEnableControls(!show, layout_content);

        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    //enable disable controls recursive
    private void setEnableControls( boolean enabled, ViewGroup group)
    {
        // Disables only the children, descending into nested groups; the group passed in keeps its
        // own enabled state.
        for( int i=0; i < group.getChildCount(); i++)
        {
            View view = group.getChildAt(i);
            view.setEnabled(enabled);

            if( view instanceof ViewGroup )
                setEnableControls( enabled, (ViewGroup)view );
        }
    }

    /**
     * AsyncTask
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds only the new password; the current one and the username are read from User when
         * the request runs.
         */
        private String password;
        private Context context;
        /**
         * Holds the communicator's code for onPostExecute; the returned Boolean is always true, so
         * outcomes are read from this field.
         */
        private int result;

        ChangePasswordTask(Context context, String password) {
            this.password = password;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Runs off the main thread, so the blocking server call does not freeze the UI.
            result = Server.getInstance().getCommunicator().changePassword( User.getInstance().getUsername(), User.getInstance().getPassword(), password);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread; clearing the task first lets the user submit again after a
            // failure.
            changepassTask = null;
            showProgress(false);

            // SUCCESS, SERVER_NOT_RESPONDING and NOT_AUTHORIZED each show their message. Any other
            // code is shown as an internal error.
            switch (result)
            {
                case ICommunicator.SUCCESS:
                    Toast.makeText(context, getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
                    // Closes this screen and then logs the user out, clearing the stored password
                    // that was just replaced on the server.
                    finish();
                    User.getInstance().logoutAndClearPassword(context);
                    break;
                case ICommunicator.SERVER_NOT_RESPONDING:
                    Toast.makeText(context, getString(R.string.cant_connect_server), Toast.LENGTH_SHORT).show();
                    break;
                case ICommunicator.NOT_AUTHORIZED:
                    Toast.makeText(context, getString(R.string.error_changing_password_not_authorized), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(context,getString(R.string.internal_error),Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation resets the same state as completion, so the form becomes usable again.
            changepassTask = null;
            showProgress(false);
        }
    }

}
