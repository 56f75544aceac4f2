/*
 * Collects a new account's details, checks them, and sends a SignupPacket to the server on a
 * background AsyncTask. signupClick validates the fields in a fixed order and stops at the first
 * failure, marking that field. When every check passes, it builds the packet, dims and disables
 * the form through showProgress, and starts UserSignupTask. The signupTask field is shared state:
 * it is non-null while a request runs, which blocks repeated clicks, and onPostExecute or
 * onCancelled resets it and restores the form. onPostExecute maps the communicator's result code
 * to a success dialog, a toast, or an error on the email field.
 */
package com.rendavan.frotcomfree.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.rendavan.frotcomfree.R;
import com.rendavan.frotcomfree.definitions.client.SignupPacket;
import com.rendavan.frotcomfree.exceptions.NoPermissionException;
import com.rendavan.frotcomfree.services.connection_components.ICommunicator;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.statics.Server;
import com.rendavan.frotcomfree.statics.User;
import com.rendavan.frotcomfree.util.LogHelper;
import com.rendavan.frotcomfree.util.Validations;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class SignUpActivity extends AppCompatActivity {

    // UI references.
    private EditText email_editText;
    private EditText password_editText;
    private EditText password_confirm_editText;
    private EditText first_name_editText;
    private EditText last_name_editText;
    private EditText company_name_editText;
    private Spinner country_spinner;


    private LinearLayout layout_content;
    private ProgressBar progressBar;

    /**
     * Null when idle. signupClick sets it, and onPostExecute or onCancelled clear it on the main
     * thread.
     */
    private UserSignupTask signupTask = null;

    // Logging helper
    private LogHelper log = new LogHelper(getClass());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("OnCreate");

        setContentView(R.layout.activity_signup);

        // Get references from the View
        email_editText = (EditText) findViewById(R.id.signup_field_email);
        password_editText = (EditText) findViewById(R.id.signup_field_password);
        password_confirm_editText = (EditText) findViewById(R.id.signup_field_confirm_password);

        first_name_editText = (EditText) findViewById(R.id.signup_field_first_name);
        last_name_editText = (EditText) findViewById(R.id.signup_field_last_name);
        company_name_editText = (EditText) findViewById(R.id.signup_field_company_name);
        country_spinner = (Spinner) findViewById(R.id.signup_field_country);

        layout_content = (LinearLayout) findViewById(R.id.signup_content);
        progressBar = (ProgressBar) findViewById(R.id.signup_progress_bar);

        // Prefills the email with the stored username, which signupClick overwrites as soon as a
        // request starts.
        email_editText.setText(User.getInstance().getUsername());


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // Builds one "Display (CC)" entry per distinct country. A locale with no country, such as
        // plain "en", gives " ()" of length 3 and is skipped by the length check, while "en_US"
        // gives "United States (US)". Display names come from the default locale.
        Locale[] loc = Locale.getAvailableLocales();
        ArrayList<String> country_list = new ArrayList<String>();
        for(Locale country : loc){
            String countryString = country.getDisplayCountry() + " (" + country.getCountry() +")";
            if(countryString.length() > 3 && !country_list.contains(countryString) )
                country_list.add(countryString);
        }
        // Sorts case-insensitively by display name, so the code in parentheses only breaks ties
        // between identical names.
        Collections.sort(country_list, String.CASE_INSENSITIVE_ORDER);
        ArrayAdapter<String> country_spinner_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, country_list);
        country_spinner.setAdapter(country_spinner_adapter);

        Locale userLocale = getResources().getConfiguration().locale;
        // Uses the same "Display (CC)" format as the list entries, so the device's country is
        // found by exact string match.
        String userCountry = userLocale.getDisplayCountry() + " (" + userLocale.getCountry() +")";
        int userPosition = country_list.indexOf(userCountry);
        country_spinner.setSelection(userPosition);

    }


    @Override
    protected void onDestroy() {
        // cancel(false) lets the network call finish but makes AsyncTask call onCancelled instead
        // of onPostExecute, so no dialog or toast appears afterwards.
        super.onDestroy();
        // A sign-up still running must not show its result on this destroyed screen.
        if (signupTask != null)
            signupTask.cancel(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up finishes this activity and returns to the previous screen.
            log.debug("Toolbar Home Click");
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the marks on all six text fields so that only the failure found by the current click
     * is shown; the spinner never carries an error.
     */
    private void clearErrors() {
        email_editText.setError(null);
        password_editText.setError(null);
        password_confirm_editText.setError(null);

        first_name_editText.setError(null);
        last_name_editText.setError(null);
        company_name_editText.setError(null);
    }

    /**
     * On button click, start the signup process
     * @param view the view we get clicked.
     */
    public void signupClick(View view) {
        // Ignores clicks while a request is running, which prevents a second signup from being
        // sent.
        if (signupTask != null) {
            return;
        }

        // Get the text entered by user at the EditTexts
        String email = email_editText.getText().toString().trim();
        // The passwords are not trimmed, so leading or trailing spaces count and must match
        // exactly in the confirmation.
        String password = password_editText.getText().toString();
        String password_confirm = password_confirm_editText.getText().toString();

        String first_name = first_name_editText.getText().toString().trim();
        String last_name = last_name_editText.getText().toString().trim();
        String company_name = company_name_editText.getText().toString().trim();
        String country = country_spinner.getSelectedItem().toString();
        // Takes the code between the last '(' and the last ')', so "Myanmar (Burma) (MM)" gives "MM".
        String isoCountry = country.substring(country.lastIndexOf('(')+1, country.lastIndexOf(')')); //get inside of parenthesis

        // Reset errors.
        clearErrors();

        // Check for a valid email address.
        if (email.length() < 1) {
            // The checks run in a fixed order, and each failing branch marks one field, focuses it
            // and returns, so at most one error shows per click. Both required fields are checked
            // for emptiness before either format is checked.
            email_editText.setError(getString(R.string.error_field_required));
            email_editText.requestFocus();
            return;
        } else if (password.length() < 1) {
            password_editText.setError(getString(R.string.error_field_required));
            password_editText.requestFocus();
            return;
        } else if (!Validations.isValidEmail(email)) {
            email_editText.setError(getString(R.string.error_invalid_email));
            email_editText.requestFocus();
            return;
        } else if (!Validations.isValidPassword(password)) {
            password_editText.setError(getString(R.string.error_invalid_password));
            password_editText.requestFocus();
            return;
        } else if (!password_confirm.equals(password)){
            password_confirm_editText.setError(getString(R.string.error_password_does_not_match));
            password_confirm_editText.requestFocus();
            return;
        } else if( first_name.length() > 0 && !Validations.isValidName(first_name)){
            first_name_editText.setError(getString(R.string.error_invalid_name));
            first_name_editText.requestFocus();
            return;
        } else if( last_name.length() > 0 && !Validations.isValidName(last_name)){
            last_name_editText.setError(getString(R.string.error_invalid_name));
            last_name_editText.requestFocus();
            return;
        } else if( company_name.length() > 0 && !Validations.isValidName(company_name)){
            company_name_editText.setError(getString(R.string.error_invalid_name));
            company_name_editText.requestFocus();
            return;
        }


        SignupPacket packet;
        try {

            // The time zone is an ID such as "Europe/Lisbon", and the language is
            // "language-COUNTRY", e.g. "pt-PT"; a default locale without a country gives "pt-".
            packet = new SignupPacket(Device.getInstance().tryGetIMEI(this),
                    email,
                    password,
                    first_name,
                    last_name,
                    company_name,
                    isoCountry,
                    Calendar.getInstance().getTimeZone().getID(),
                    Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry(),
                    this);

        } catch (NoPermissionException e) {
            // No task is started and signupTask stays null, so the form stays enabled and the user
            // can submit again.
            e.RequestForPermission();
            return;
        }


        // Init AsyncTask.
        signupTask = new UserSignupTask(this, packet);

        // The form is disabled before execute, so it is already locked when the task completes.
        showProgress(true);
        signupTask.execute((Void) null);

        // The username is stored when the request starts, whatever its outcome; onPostExecute
        // stores it again on success.
        User.getInstance().setUsername(this,email);
    }



    /**
     * Shows the progress UI
     * @param show true to show, false to hide
     */
    private void showProgress(final boolean show) {
        // View.setAlpha is available from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Dimming needs API 11, so older devices only get the disabled controls.
            layout_content.setAlpha(show ? 0.5f : 1.0f);
        }

        // Only the descendants of layout_content change state, not layout_content itself.
        setEnableControls(!show,layout_content );
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables or disables View's on a ViewGroup, and all descendant Views.
     * @param enable true to enable, false to disable views
     * @param vg the parent ViewGroup object
     */
    private void setEnableControls(boolean enable, ViewGroup vg){
        // Walks depth-first through nested groups. Re-enabling turns on every descendant, whatever
        // state it had before.
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup){
                setEnableControls(enable, (ViewGroup)child);
            }
        }
    }


    /**
     * Represents an asynchronous signup task used to sign up the user.
     */
    public class UserSignupTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The packet is kept so that onPostExecute can read the submitted Email on success;
         * context is the activity that started the task.
         */
        private final SignupPacket packet;
        private Context context;
        /**
         * Written in doInBackground on the worker thread and read in onPostExecute on the main
         * thread; AsyncTask makes that write visible.
         */
        private int result;

        UserSignupTask(Context context, SignupPacket packet) {
            this.packet = packet;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Result codes handled in onPostExecute: SUCCESS, SERVER_NOT_RESPONDING and
            // NOT_AUTHORIZED; any other value is shown as an internal error.
            result = Server.getInstance().getCommunicator().signup(packet);

            // The outcome travels in result, which onPostExecute switches on.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that a new click is accepted after any outcome, including a
            // failure.
            signupTask = null;
            showProgress(false);

            switch (result){
                case ICommunicator.SUCCESS:
                    User.getInstance().setUsername(context, packet.Email);
                    showSuccessMessage();
                    break;

                case ICommunicator.SERVER_NOT_RESPONDING:
                    Toast.makeText(context, getString(R.string.cant_connect_server), Toast.LENGTH_SHORT).show();
                    break;

                case ICommunicator.NOT_AUTHORIZED:
                    // The server refused this signup, so the error is attached to the email the
                    // user entered.
                    email_editText.setError(getString(R.string.error_signup_not_authorized));
                    email_editText.requestFocus();
                    break;

                default:
                    Toast.makeText(context, getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
                    break;


            }

        }

        @Override
        protected void onCancelled() {
            // Restores the form without showing any message; this runs in place of onPostExecute
            // after onDestroy cancels the task.
            signupTask = null;
            showProgress(false);


        }
    }

    private void showSuccessMessage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.signup));
        builder.setMessage(R.string.signup_success_message);
        builder.setPositiveButton(getString(R.string.ok),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK closes the sign-up screen as well as the dialog.
                finish();
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

}
