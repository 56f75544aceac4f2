/*
 * Shows the app's preference screen, keeps each text preference's summary equal to its stored
 * value, and reloads the shared Configuration after every preference change. onResume adds or
 * removes the advanced entry to match Configuration's advanced mode, registers the activity as a
 * change listener and fills in the summaries. onPause unregisters it, so changes are handled only
 * between onResume and onPause. A change to the power-mode key stops TrackingService and, when the
 * new value is true, shows an explanatory dialog before the configuration is reloaded.
 */
package com.rendavan.frotcomfree.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;

import com.rendavan.frotcomfree.R;
import com.rendavan.frotcomfree.services.TrackingService;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.util.AppCompatPreferenceActivity;
import com.rendavan.frotcomfree.util.LogHelper;

import java.util.Map;

public class SettingsActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private LogHelper log = new LogHelper(getClass());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("OnCreate");

        // Builds the preference tree from app_preferences; every later findPreference call
        // searches this tree.
        addPreferencesFromResource(R.xml.app_preferences);

        //seting up action bar
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getDelegate().getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The advanced entry is added only when it is missing and removed only when it is present,
        // so repeated resumes never add it twice or remove it twice; the cast needs "pref_screen"
        // to name a PreferenceScreen.
        if (Configuration.getInstance().ADVANCED_MODE && (findPreference("pref_key_advanced") == null))
            addPreferencesFromResource(R.xml.advanced_button);
        else if (!Configuration.getInstance().ADVANCED_MODE && (findPreference("pref_key_advanced") != null))
            ((PreferenceScreen) findPreference("pref_screen")).removePreference(findPreference("pref_key_advanced"));


        // Set up a listener whenever a key changes
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // Must stay paired with the unregister call in onPause.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        try {

            // Set summaries to be the current values of the preferences
            Map<String, ?> prefs = sharedPreferences.getAll();
            // Only keys with a stored value get a summary, so an EditTextPreference that was never
            // written keeps its XML summary. One try covers the whole loop, so the first failure
            // stops the remaining summaries from being set.
            for (String key : prefs.keySet()) {
                Preference pref = findPreference(key);
                if (pref instanceof EditTextPreference) {
                    pref.setSummary(sharedPreferences.getString(key,""));
                }
            }
        } catch (Exception e){
            log.error("Error setting preference summary. " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * when shared preference is changed, update its summary and reload the configuration.
     * @param sharedPreferences the shared preference that changed.
     * @param key the preference key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // Does the same summary update as onResume, but only for the key that changed.
            Preference pref = findPreference(key);
            if (pref instanceof EditTextPreference) {
                pref.setSummary(sharedPreferences.getString(key,""));
            }
        } catch (Exception e){
            log.error("Error setting preference summary. " + e.getMessage());
        }

        log.info("SharedPreference changed: " + key);

        if (key.equals(getString(R.string.pref_key_power_mode))) {

            // first stop the tracking service if running
            Intent service = new Intent(SettingsActivity.this, TrackingService.class);
            // The service is stopped whatever the new value is; nothing in this class starts it
            // again.
            SettingsActivity.this.stopService(service);

            // show dialog if power mode is on
            boolean isPowerOn = sharedPreferences.getBoolean(key,false);
            if (isPowerOn) {
                showPowerSavingModeDialog();

            }


        }

        // Runs for every key, including power mode, so Configuration always reflects the value
        // just stored.
        Configuration.getInstance().loadConfiguration(sharedPreferences, getResources());



    }

    /**
     * The dialog only informs the user; OK dismisses it and takes no other action.
     */
    private void showPowerSavingModeDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.pref_title_power_mode));
        alertDialog.setMessage(R.string.pref_summary_power_mode);

        // On pressing the OK button, close the dialog.
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }});

        // Showing Alert Message
        alertDialog.create().show();
    }

}
