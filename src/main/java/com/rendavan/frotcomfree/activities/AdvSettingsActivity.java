/*
 * Edits the advanced preferences, shows each text preference's stored value as its summary, and
 * keeps the Configuration singleton in step with every change. A change listener is registered in
 * onResume and removed in onPause, so edits are heard only while the screen is in front. A change
 * to the log file name also restarts the application's file log. A reset button clears all stored
 * preferences after confirmation and builds a fresh Configuration.
 */
package com.rendavan.frotcomfree.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.rendavan.frotcomfree.MyApplication;
import com.rendavan.frotcomfree.R;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.util.AppCompatPreferenceActivity;
import com.rendavan.frotcomfree.util.LogHelper;

import java.util.Map;

public class AdvSettingsActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    private LogHelper log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new LogHelper(this.getClass());
        log.info("OnCreate");

        addPreferencesFromResource(R.xml.advanced_preferences);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getDelegate().getSupportActionBar().setDisplayShowHomeEnabled(true);

        //default settings click
        findPreference("pref_default_button").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                revertDefaultSettings();

                return true;
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Summaries are refreshed here because changes made while paused were not heard. Keys with
        // no matching preference on this screen give null from findPreference and fail the
        // instanceof check.
        SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
        sp.registerOnSharedPreferenceChangeListener(this);
        try
        {
            Map<String, ?> keys = sp.getAll();
            for( String key : keys.keySet())
            {
                //take the key and store in the Preference Obj
                Object pref = findPreference(key);

                //Set the summary for all "EditTextPreference" types..
                if (pref instanceof EditTextPreference)
                {
                    String value = sp.getString(key,"");
                    ((EditTextPreference) pref).setSummary(value);
                }
            }
        }
        catch (Exception e)
        {
            log.error("Error setting preference summary. " + e.getMessage());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregistering pairs with the register in onResume, so the activity stops acting as a
        // listener once paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // The platform reports the clear() of revertDefaultSettings with no key (Android 11 on);
        // that dialog reloads the configuration itself.
        if (key == null) return;

        // Let's do something a preference value change.
        try
        {
            //take the key and store in the Preference Obj
            Object pref = findPreference(key);

            //Set the summary for all "EditTextPreference" types..
            if (pref instanceof EditTextPreference)
            {
                // Same summary update as in onResume, done for the single changed key.
                String value = prefs.getString(key,"");
                ((EditTextPreference) pref).setSummary(value);
            }
        }
        catch (Exception e)
        {
            log.error("Error setting preference summary. " + e.getMessage());
        }

        log.info("SharedPreference changed: "+ key);

        // Every change reloads the whole Configuration from the shared preferences, not just the
        // changed key.
        Configuration.getInstance().loadConfiguration( prefs, getResources());

        // The file log is reopened only for the file name key. Flush and close end the old writer,
        // then startAlternativeLog either opens the new name and sets that writer on Device, or
        // logs that the file log is disabled when the name is three characters or fewer.
        if (key.equals( getResources().getString(R.string.pref_key_log_file_name)))
        {
            MyApplication app = (MyApplication)getApplication();
            app.flushAlternativeLog();
            app.closeAlternativeLog();
            app.startAlternativeLog();
        }
    }

    /**
     * Only opens the confirm dialog; nothing changes until the positive button runs.
     */
    public void revertDefaultSettings()
    {
        log.debug("Default settings click");

        // Kept in a final local because inside the anonymous listeners "this" refers to the
        // listener, not the activity.
        final AdvSettingsActivity activity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.reset_settings_title));
        builder.setMessage(getString(R.string.are_you_sure_you_want_reset_settings));

        builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                PreferenceScreen prefScreen = getPreferenceScreen();
                // clear() removes every stored key, so all settings fall back to their defaults.
                // commit() is synchronous, so the new instance below already sees the cleared
                // state; reloading the current one would keep its values as the defaults.
                prefScreen.getSharedPreferences().edit().clear().commit();

                Configuration.initSingleton(activity);

                Toast.makeText(activity, getString(R.string.settings_reverted), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                activity.finish();
            }
        });
        // Declining also closes the settings screen, just as accepting does.
        builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.create().show();
    }
}
