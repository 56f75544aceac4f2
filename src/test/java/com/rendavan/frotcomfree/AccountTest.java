/*
 * Drives the account screens with Robolectric against a TrackingServer held in standIn, covering
 * login, forgotten password, sign-up, change of password and log-out. Each test checks both what
 * the screen shows and what the server then holds. Each test first calls connect() or
 * logInByItself() from AppTestCase. The screens answer asynchronously, so their results are
 * awaited with waitFor, waitForToast or finishTasks rather than read straight after the click. The
 * login helpers keep the last opened screen in fields that error() and the waits read, so each
 * openLogin call changes what later checks look at.
 */
package com.rendavan.frotcomfree;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rendavan.frotcomfree.activities.ChangePasswordActivity;
import com.rendavan.frotcomfree.activities.LoginActivity;
import com.rendavan.frotcomfree.activities.MainActivity;
import com.rendavan.frotcomfree.activities.SettingsActivity;
import com.rendavan.frotcomfree.activities.SignUpActivity;
import com.rendavan.frotcomfree.statics.Server;
import com.rendavan.frotcomfree.statics.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, from their screens through CoApCommunicator to the stand-in server. */
public class AccountTest extends AppTestCase {

    private ActivityController<LoginActivity> loginController;
    private LoginActivity login;

    /**
     * Builds a fresh LoginActivity, stores its controller and activity in the fields, and types
     * the credentials. Callers then click either login or forgot password.
     */
    private LoginActivity openLogin(String email, String password) {
        loginController = Robolectric.buildActivity(LoginActivity.class).setup();
        login = loginController.get();
        ((EditText) login.findViewById(R.id.login_field_username)).setText(email);
        ((EditText) login.findViewById(R.id.login_field_password)).setText(password);
        return login;
    }

    /**
     * Reads the error on a field of the login screen opened last, so it must follow openLogin.
     */
    private CharSequence error(int field) {
        return ((EditText) login.findViewById(field)).getError();
    }

    /**
     * Polls only the newest toast, so an earlier toast with the same text would pass at once. The
     * tests therefore call ShadowToast.reset() between screens.
     */
    private void waitForToast(int text) throws Exception {
        String expected = app.getString(text);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in through the login screen and waits until it closes. */
    void logIn() throws Exception {
        // Registering both the user and this device's IMEI lets the login finish without the
        // unknown-device dialog.
        standIn.addUser(EMAIL, PASSWORD);
        standIn.addDevice(IMEI, EMAIL);
        openLogin(EMAIL, PASSWORD).findViewById(R.id.login_btn_login).performClick();
        waitFor(() -> login.isFinishing());
    }

    @Test
    public void logInClosesTheScreenAndShowsTheUser() throws Exception {
        connect();
        logIn();

        assertTrue(User.getInstance().isLoggedIn());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(EMAIL, ((TextView) main.findViewById(R.id.home_field_name)).getText().toString());
    }

    @Test
    public void logInIsRefusedOnItsFields() throws Exception {
        connect();
        standIn.addUser(EMAIL, PASSWORD);

        // An email that fails the format check is marked on the username field at once, without
        // waiting.
        openLogin("not-an-email", PASSWORD).findViewById(R.id.login_btn_login).performClick();
        assertEquals(app.getString(R.string.error_invalid_email), error(R.id.login_field_username).toString());

        // "short" is refused locally and is shown with the same login_failed message as a wrong
        // password.
        openLogin(EMAIL, "short").findViewById(R.id.login_btn_login).performClick();
        assertEquals(app.getString(R.string.login_failed), error(R.id.login_field_password).toString());
        // Refused before any request: nothing has reached the server yet.
        assertFalse(Server.getInstance().isServerConnected());

        openLogin(EMAIL, "wrong-password").findViewById(R.id.login_btn_login).performClick();
        // A wrong password passes the local checks, so its error only appears after the server's
        // reply.
        waitFor(() -> error(R.id.login_field_password) != null);
        assertEquals(app.getString(R.string.login_failed), error(R.id.login_field_password).toString());
        assertFalse(User.getInstance().isLoggedIn());
    }

    @Test
    public void unknownDeviceIsCreatedThenLoggedIn() throws Exception {
        connect();
        // The user exists but no device is added, so the server reports the device as unknown.
        standIn.addUser(EMAIL, PASSWORD);

        openLogin(EMAIL, PASSWORD).findViewById(R.id.login_btn_login).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.alert_device_not_found_message), dialogMessage());

        // Accepting the dialog creates the device and then completes the login.
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> login.isFinishing());
        assertTrue(User.getInstance().isLoggedIn());
    }

    @Test
    public void forgotPasswordSendsTheResetOrMarksAnUnknownEmail() throws Exception {
        connect();
        standIn.addUser(EMAIL, PASSWORD);

        // The password field is left empty, because forgot password only uses the email.
        openLogin(EMAIL, "").findViewById(R.id.login_btn_forgot_password).performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.forgot_password_success);

        // An email the server does not know is marked on the username field rather than shown in a
        // toast.
        openLogin("nobody@fleet.example", "").findViewById(R.id.login_btn_forgot_password).performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> error(R.id.login_field_username) != null);
        assertEquals(app.getString(R.string.forgot_password_failed), error(R.id.login_field_username).toString());
    }

    private ActivityController<SignUpActivity> fillSignUp(String email, String password, String confirmation, String firstName) {
        // The email is not typed into the screen: it is stored on User first, so it has to be set
        // before setup() builds the activity.
        User.getInstance().setUsername(app, email);
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity signup = controller.get();
        ((EditText) signup.findViewById(R.id.signup_field_password)).setText(password);
        ((EditText) signup.findViewById(R.id.signup_field_confirm_password)).setText(confirmation);
        ((EditText) signup.findViewById(R.id.signup_field_first_name)).setText(firstName);
        return controller;
    }

    private SignUpActivity signUp(String email, String password, String confirmation, String firstName) {
        SignUpActivity signup = fillSignUp(email, password, confirmation, firstName).get();
        // Clicks through the handler directly with a null view.
        signup.signupClick(null);
        return signup;
    }

    private static CharSequence error(SignUpActivity signup, int field) {
        return ((EditText) signup.findViewById(field)).getError();
    }

    @Test
    public void signUpCreatesTheUser() throws Exception {
        connect();
        SignUpActivity signup = fillSignUp(EMAIL, PASSWORD, PASSWORD, "Ann").get();
        // A country whose own name holds parentheses.
        Spinner country = signup.findViewById(R.id.signup_field_country);
        // The loop keeps the last matching entry. This name holds an earlier pair of parentheses,
        // so the server getting "MM" shows the code is taken from the final pair.
        for (int i = 0; i < country.getCount(); i++)
            if (country.getItemAtPosition(i).toString().endsWith("(Burma) (MM)"))
                country.setSelection(i);
        signup.signupClick(null);

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.signup_success_message), dialogMessage());
        assertEquals(PASSWORD, standIn.passwordOf(EMAIL));
        assertEquals("MM", standIn.countryOf(EMAIL));
    }

    @Test
    public void screensLeftWhileTheirRequestWaitsShowNoResult() throws Exception {
        connect();
        standIn.addUser(EMAIL, PASSWORD);
        // The tasks queued after this point wait behind the latch, so both requests are still
        // pending when their screens are destroyed.
        CountDownLatch held = holdTasks();

        // The device is unknown: the login would offer to create it.
        openLogin(EMAIL, PASSWORD).findViewById(R.id.login_btn_login).performClick();
        loginController.pause().stop().destroy();

        ActivityController<SignUpActivity> signup = fillSignUp("new@fleet.example", PASSWORD, PASSWORD, "Ann");
        signup.get().signupClick(null);
        signup.pause().stop().destroy();

        // Releasing the latch lets both requests finish. No dialog may then appear, although
        // success on either screen would show one.
        held.countDown();
        finishTasks();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signUpIsRefusedOnItsFields() throws Exception {
        connect();
        standIn.addUser(EMAIL, PASSWORD);

        // A confirmation that does not match is refused on its own field.
        SignUpActivity signup = signUp("new@fleet.example", PASSWORD, "other1234", "Ann");
        assertEquals(app.getString(R.string.error_password_does_not_match), error(signup, R.id.signup_field_confirm_password).toString());

        // A ';' in a name would break the ';'-separated packet, and nothing reaches the server, as
        // the null password confirms.
        signup = signUp("new@fleet.example", PASSWORD, PASSWORD, "Ann;Bob");
        assertEquals(app.getString(R.string.error_invalid_name), error(signup, R.id.signup_field_first_name).toString());
        assertNull(standIn.passwordOf("new@fleet.example"));

        // Signing up an email that is already registered is refused by the server, and the
        // existing password stays unchanged.
        SignUpActivity taken = signUp(EMAIL, "another12", "another12", "Ann");
        waitFor(() -> error(taken, R.id.signup_field_email) != null);
        assertEquals(app.getString(R.string.error_signup_not_authorized), error(taken, R.id.signup_field_email).toString());
        assertEquals(PASSWORD, standIn.passwordOf(EMAIL));
    }

    /** Opens the change-password screen from its entry on the settings screen. */
    private ChangePasswordActivity openChangePassword() {
        PreferenceScreen screen = Robolectric.buildActivity(SettingsActivity.class).setup().get().getPreferenceScreen();
        // Looks the screen up through the settings entry's own intent, so the test fails if that
        // entry is missing or points elsewhere.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Intent intent = screen.getPreference(i).getIntent();
            if (intent != null && intent.getComponent().getClassName().equals(ChangePasswordActivity.class.getName()))
                return Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        }
        throw new AssertionError("No change-password entry on the settings screen");
    }

    /**
     * Always sets "newsecret1" as the new password and its confirmation; only the current password
     * varies.
     */
    private static ChangePasswordActivity changePassword(ChangePasswordActivity change, String current) {
        ((EditText) change.findViewById(R.id.changepass_field_password)).setText(current);
        ((EditText) change.findViewById(R.id.changepass_field_new_password)).setText("newsecret1");
        ((EditText) change.findViewById(R.id.changepass_field_confirm_new_password)).setText("newsecret1");
        change.changepassClick(null);
        return change;
    }

    @Test
    public void changePasswordChangesItOnTheServerAndLogsOut() throws Exception {
        connect();
        logIn();

        ChangePasswordActivity change = changePassword(openChangePassword(), "wrong-password");
        // The wrong current password is flagged with no wait, so it is checked on the device
        // before any request.
        assertEquals(app.getString(R.string.error_incorrect_password),
                ((EditText) change.findViewById(R.id.changepass_field_password)).getError().toString());

        // Reuses the same screen with the right current password.
        changePassword(change, PASSWORD);
        waitForToast(R.string.password_changed);
        assertEquals("newsecret1", standIn.passwordOf(EMAIL));
        // After the change the user is logged out and the stored password is blanked.
        assertFalse(User.getInstance().isLoggedIn());
        assertEquals("", User.getInstance().getPassword());
    }

    @Test
    public void logOutFromTheMenuOpensTheLoginScreen() throws Exception {
        connect();
        logIn();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Choosing the login menu item while logged in logs out and opens LoginActivity.
        shadowOf(main).clickMenuItem(R.id.login_item);

        assertFalse(User.getInstance().isLoggedIn());
        assertEquals("", User.getInstance().getPassword());
        assertNotNull(startedActivity(LoginActivity.class));
    }

    @Test
    public void storedCredentialsLogInByThemselves() throws Exception {
        logInByItself();
        assertTrue(User.getInstance().isLoggedIn());
    }

    @Test
    public void withTheServerStoppedEachScreenSaysSo() throws Exception {
        connect();
        logIn();
        standIn.stop();
        // Nulling standIn stops tearDownApp from stopping the server a second time.
        standIn = null;

        // Builds this screen without the settings intent, since only the failed request matters
        // here.
        changePassword(Robolectric.buildActivity(ChangePasswordActivity.class).setup().get(), PASSWORD);
        waitForToast(R.string.cant_connect_server);

        ShadowToast.reset();
        openLogin(EMAIL, PASSWORD).findViewById(R.id.login_btn_login).performClick();
        waitForToast(R.string.cant_connect_server);

        ShadowToast.reset();
        openLogin(EMAIL, "").findViewById(R.id.login_btn_forgot_password).performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.cant_connect_server);

        ShadowToast.reset();
        signUp("new@fleet.example", PASSWORD, PASSWORD, "Ann");
        waitForToast(R.string.cant_connect_server);
    }
}
