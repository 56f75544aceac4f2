/*
 * Robolectric tests drive the settings, advanced settings, about and password screens and read
 * back what they change in Configuration, in started intents, in toasts and in the log file. Each
 * test builds the activity it needs with Robolectric.buildActivity(...).setup() and acts on it
 * through its views, its preferences or their listeners. Configuration is a singleton that all
 * these screens share. The tests expect a value written through a preference to show up there at
 * once, with no reload. The log test depends on order: the file name is set before the line is
 * written, and the log is closed and restarted after the size limit is lowered.
 */
package com.rendavan.frotcomfree;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.rendavan.frotcomfree.activities.AboutActivity;
import com.rendavan.frotcomfree.activities.AdvSettingsActivity;
import com.rendavan.frotcomfree.activities.AdvSettingsPaswordActivity;
import com.rendavan.frotcomfree.activities.LoginActivity;
import com.rendavan.frotcomfree.activities.MainActivity;
import com.rendavan.frotcomfree.activities.SettingsActivity;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.util.LogHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings, advanced settings and about screens, and the log file. */
public class SettingsTest extends AppTestCase {

    @Test
    public void settingsOpenFromTheMenuAndTheHiddenTaps() {
        // The menu route: clicking the settings item on the main screen must start
        // SettingsActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings_item);
        assertNotNull(startedActivity(SettingsActivity.class));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int i = 0; i < 11; i++)
            login.findViewById(R.id.login_copyright).performClick();
        assertNull(startedActivity(SettingsActivity.class));
        login.findViewById(R.id.login_copyright).performClick();
        assertNotNull(startedActivity(SettingsActivity.class));
    }

    @Test
    public void theAdvancedEntryShowsOnlyInAdvancedMode() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Advanced mode is off by default, so the entry is absent from the preference tree and
        // findPreference returns null.
        assertNull(settings.findPreference("pref_key_advanced"));

        // commit() writes synchronously. The next line expects Configuration to follow the
        // preference write alone, with no explicit reload.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_advanced_mode), true).commit();
        assertTrue(Configuration.getInstance().ADVANCED_MODE);
        // The screen is built again so the check sees a preference tree created while advanced
        // mode is on.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference advanced = settings.findPreference("pref_key_advanced");
        assertEquals(AdvSettingsActivity.class.getName(), advanced.getIntent().getComponent().getClassName());
    }

    @Test
    public void advancedSettingsTakeEffectAndResetToDefaults() {
        AdvSettingsActivity advanced = Robolectric.buildActivity(AdvSettingsActivity.class).setup().get();
        EditTextPreference address = (EditTextPreference) advanced.findPreference(app.getString(R.string.pref_key_server_addr));
        // Setting the text writes the preference. The assertions below expect both Configuration
        // and the preference summary to follow that write.
        address.setText("127.0.0.1:5683");
        ((EditTextPreference) advanced.findPreference(app.getString(R.string.pref_key_storage_max_hours))).setText("48");
        assertEquals("127.0.0.1:5683", Configuration.getInstance().SERVER_ADDR);
        // The hours are stored as text but read back from Configuration as the int 48.
        assertEquals(48, Configuration.getInstance().STORAGE_MAX_HOURS);
        assertEquals("127.0.0.1:5683", address.getSummary().toString());

        // The reset listener is called directly with a null preference, so the handler must not
        // depend on its argument.
        advanced.findPreference("pref_default_button").getOnPreferenceClickListener().onPreferenceClick(null);
        // Confirming the dialog performs the reset. idle() lets queued main-looper work finish
        // before the defaults are checked.
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        idle();
        // After the reset both values are back to their defaults, and the advanced screen finishes
        // itself.
        assertEquals("tracking.example:2240", Configuration.getInstance().SERVER_ADDR);
        assertEquals(24, Configuration.getInstance().STORAGE_MAX_HOURS);
        assertTrue(advanced.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndRefusesAWrongPassword() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The summary combines the version name and the version code in the form 'vNAME (CODE)'.
        assertEquals("v1.0.15-0 (1150000)", about.findPreference("pref_version").getSummary().toString());
        Preference copyright = about.findPreference("pref_copyright");
        // The year is taken from the clock at run time, so the check holds in any year.
        assertTrue(copyright.getTitle().toString().contains("" + Calendar.getInstance().get(Calendar.YEAR)));

        for (int i = 0; i < 6; i++)
            copyright.getOnPreferenceClickListener().onPreferenceClick(copyright);
        ShadowActivity.IntentForResult request = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(AdvSettingsPaswordActivity.class.getName(), request.intent.getComponent().getClassName());

        // The password screen is built from the very intent the about screen requested, so it gets
        // the same extras.
        AdvSettingsPaswordActivity password = Robolectric.buildActivity(AdvSettingsPaswordActivity.class, request.intent).setup().get();
        ((EditText) password.findViewById(R.id.adv_settings_password)).setText("guess");
        // onClickOk returns the typed text as a result extra; the password is judged only once the
        // about screen receives that result.
        password.onClickOk(null);
        assertEquals("guess", shadowOf(password).getResultIntent().getStringExtra(AdvSettingsPaswordActivity.RESULT_EXTRA_PASSWORD));

        // The result is handed back to the about screen by hand, as the system would on return. A
        // wrong password must give the refusal toast and leave advanced mode off.
        shadowOf(about).receiveResult(request.intent, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
        assertEquals("You're not allowed", ShadowToast.getTextOfLatestToast());
        assertFalse(Configuration.getInstance().ADVANCED_MODE);
    }

    @Test
    public void theLogFileGetsTheLinesAndStartsAnewPastItsLimit() throws Exception {
        // External storage is reported as mounted so the app treats the public Documents directory
        // as available for the log.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File file = new File(documents, "tracker.log");
        AdvSettingsActivity advanced = Robolectric.buildActivity(AdvSettingsActivity.class).setup().get();
        ((EditTextPreference) advanced.findPreference(app.getString(R.string.pref_key_log_file_name))).setText("tracker.log");

        // warn formats the message with its argument. onTrimMemory(0) is relied on to flush the
        // line to the file before it is read.
        new LogHelper("Test").warn("Fix lost %d times", 3);
        app.onTrimMemory(0);
        String text = new String(Files.readAllBytes(file.toPath()));
        // The pattern expects '[W] yyyy/MM/dd HH:mm:ss Test - message' ending in CRLF, anywhere in
        // the file; (?s) lets .* cross line breaks.
        assertTrue(text, text.matches("(?s).*\\[W\\] \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d Test - Fix lost 3 times\r\n.*"));

        // Past LOG_FILE_MAXSIZE_KBYTES the file starts empty.
        Configuration.getInstance().LOG_FILE_MAXSIZE_KBYTES = 0;
        // With a limit of 0 KB the existing file is already over it, so reopening and flushing
        // leave the file without the earlier line.
        app.closeAlternativeLog();
        app.startAlternativeLog();
        app.flushAlternativeLog();
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("Fix lost"));
    }
}
