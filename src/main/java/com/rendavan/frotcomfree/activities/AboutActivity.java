package com.rendavan.frotcomfree.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.rendavan.frotcomfree.R;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.util.AppCompatPreferenceActivity;
import com.rendavan.frotcomfree.util.LogHelper;

import java.util.Calendar;

public class AboutActivity extends AppCompatPreferenceActivity {

    /**
     * Request code that ties the password screen's result back to onActivityResult.
     */
    private final static int RESULT_CODE_ADV_PASSWORD = 1;

    private LogHelper log;

    /**
     * Tap-counter state; because it starts at zero, the first tap always resets the count.
     */
    long lastEnablingAdvancedClick = 0;
    int enablingAdvancedClicks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new LogHelper(this.getClass());
        log.info("OnCreate");

        addPreferencesFromResource(R.xml.about_preferences);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getDelegate().getSupportActionBar().setDisplayShowHomeEnabled(true);

        findPreference("pref_copyright").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                enablingAdvancedClick();

                return true;
            }
        });

        try {
            // The summary reads name then code, for example a version name of 1.2 with code 12
            // gives "1.2 (12)".
            findPreference("pref_version").setSummary(String.format("%s (%s)",
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)
            );

            findPreference("pref_copyright").setTitle(String.format(getString(R.string.copyright),
                            Calendar.getInstance().get(Calendar.YEAR)
            ));
        } catch (PackageManager.NameNotFoundException e) {
            log.wtf("Name not found exception ???");
            e.printStackTrace();
        }
    }

    /**
     * Counts taps that come at most 3000 ms apart, and a longer pause restarts the count at 1. The
     * sixth tap in such a run pushes the count to 6, above the limit of 5, so the counter resets
     * and the password screen opens. Example: taps at 0, 1, 2, 3, 4 and 5 seconds open it on the
     * last tap, while a 4-second gap before the sixth starts over.
     */
    public void enablingAdvancedClick()
    {
        //testing time
        if (System.currentTimeMillis() - lastEnablingAdvancedClick > 3000)
            enablingAdvancedClicks = 0;

        enablingAdvancedClicks++;
        lastEnablingAdvancedClick = System.currentTimeMillis();

        if (enablingAdvancedClicks > 5)
        {
            enablingAdvancedClicks = 0;
            startActivityForResult(new Intent(this, AdvSettingsPaswordActivity.class), RESULT_CODE_ADV_PASSWORD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled password screen returns RESULT_CANCELED and is ignored here.
        if (requestCode == RESULT_CODE_ADV_PASSWORD && resultCode == RESULT_OK) {
            String password = data.getStringExtra(AdvSettingsPaswordActivity.RESULT_EXTRA_PASSWORD);

            // The typed text is accepted only when its String.hashCode equals a fixed value, so
            // the check compares hashes rather than the text itself.
            if (password != null && password.hashCode() == 2072994854)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                SharedPreferences.Editor edit = prefs.edit();
                // Writes the opposite of the current in-memory flag, so each accepted password
                // switches advanced mode on or off. commit finishes before the reload below reads
                // it back, so the toast shows the new state.
                edit.putBoolean(getResources().getString(R.string.pref_key_advanced_mode), !Configuration.getInstance().ADVANCED_MODE);
                edit.commit();

                Configuration.getInstance().loadConfiguration(prefs, getResources());

                Toast.makeText(this, "Advanced mode changed: "+Configuration.getInstance().ADVANCED_MODE, Toast.LENGTH_SHORT).show();
                finish();
            }
            else
            {
                Toast.makeText(this, "You're not allowed", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
