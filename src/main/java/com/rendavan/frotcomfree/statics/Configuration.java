/*
 * Holds app-wide tuning settings as public mutable fields of a singleton, each with a built-in
 * default that user preferences can override. initSingleton builds an instance, fills it from the
 * default SharedPreferences using keys taken from string resources, and only then publishes it;
 * getInstance throws until that has happened. Most numeric settings are kept in preferences as
 * strings and parsed on load, so one unparseable value stops the load part way.
 */
package com.rendavan.frotcomfree.statics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.rendavan.frotcomfree.R;
import com.rendavan.frotcomfree.util.LogHelper;

public class Configuration {
    //Configurable
    public boolean POWER_SAVING_MODE = false;
    public boolean SHOW_NO_GPS_WARNING = true;
    public boolean ADVANCED_MODE = false;

    public boolean ACCEPT_ANY_USER = false;

    /**
     * Host and port held together in one string.
     */
    public String SERVER_ADDR = "tracking.example:2240";
    public String LOG_FILE_NAME = "";
    public String STORAGE_BACKUP_FILE_NAME = "records_backup";

    public boolean SHOW_DEBUG_STATUS = false;
    public int LOG_FILE_MAXSIZE_KBYTES = 50000; //standard 50MB
    public int LOG_LEVEL = 0;
    /**
     * Zero by default.
     */
    public int SERVER_PING_TIMEOUT_MS = 0;  //standard of 0min
    public int SERVER_REPLY_TIMEOUT_MS = 20000;  //standard of 20s
    public int POWER_SAVING_MODE_TIMEOUT_MS = 60000; //standard of 1min
    public float MS_ACCELERATION_THRES = 1.0f;
    public int MS_DEBOUNCE_MS = 300; //standard of 300ms
    public int MS_PERIOD_MS = 10; //standard of 10ms
    public int VEHICLE_MINIMUM_STATIONARY_TIME_MS = 2 * 60000; //standard of 2min
    public int VEHICLE_STOPPED_MAXIMUM_SPEED = 5;
    public int DATARECORDER_MOVING_INTERVAL_MS = 60000; //standard of 1min
    public int DATARECORDER_STOPPED_INTERVAL_MS = 20 * 60000; //standard is 20min
    public int DATARECORDER_START_DELAY_MS = 10000; //standard is 10s
    public int LOCATION_UPDATE_INTERVAL_MS = 10000; //standard is 10s
    /**
     * Computed from a literal, so changing LOCATION_UPDATE_INTERVAL_MS does not change this value:
     * 10000 * 3 = 30000 ms.
     */
    public int LOCATION_MAXIMUM_DELAY_MS = 10000 * 3; //standard is 3x LOCATION_UPDATE_INTERVAL_MS
    public int LOCATION_MINIMUM_DELAY_MS = 3000; //standard is 3s
    public int LOCATION_GPS_PROVIDER_MAXIMUM_DELAY_MS =  10000 * 3; //standard is 30s
    public int LOCATION_MAXIMUM_ACCURACY_M = 60; //standard is 60m
    public int DATAEMITTER_RETRY_TIMEOUT_MS = 30000; //standard is 30s
    public int STORAGE_MAX_HOURS = 24; //standard is 24h

    //Singleton
    private static Configuration _instance = null;
    /**
     * Stays null while the first load runs inside initSingleton, which is why loadConfiguration
     * checks it before logging.
     */
    private LogHelper log = null;

    private Configuration() {
    }
    /**
     * Throws instead of creating the instance lazily, since loading needs a Context that only
     * initSingleton receives.
     */
    public static Configuration getInstance() {
        if (_instance == null)
            throw new NullPointerException("Singleton Configuration wasn't initialized.");
        return _instance;
    }

    /**
     * Each key is read with the field's current value as its default, so missing keys keep current
     * values. Any exception, such as a NumberFormatException from a non-numeric string or a
     * ClassCastException when a key holds another type, ends the load. For example, a log level of
     * "abc" leaves LOG_FILE_MAXSIZE_KBYTES updated but SERVER_PING_TIMEOUT_MS and every later
     * field unchanged.
     */
    public void loadConfiguration(SharedPreferences prefs, Resources res) {
        try {
            POWER_SAVING_MODE = prefs.getBoolean(res.getString(R.string.pref_key_power_mode), POWER_SAVING_MODE);
            SHOW_NO_GPS_WARNING = prefs.getBoolean(res.getString(R.string.pref_key_show_no_gps_warning), SHOW_NO_GPS_WARNING);
            ADVANCED_MODE = prefs.getBoolean(res.getString(R.string.pref_key_advanced_mode), ADVANCED_MODE);

            SERVER_ADDR = prefs.getString(res.getString(R.string.pref_key_server_addr), SERVER_ADDR);
            LOG_FILE_NAME = prefs.getString(res.getString(R.string.pref_key_log_file_name), LOG_FILE_NAME);

            SHOW_DEBUG_STATUS = prefs.getBoolean(res.getString(R.string.pref_key_show_debug_status), SHOW_DEBUG_STATUS);
            // Prefixing "" turns the numeric default into a string for getString, and
            // Integer.valueOf parses it back to the same number when the key is absent.
            LOG_FILE_MAXSIZE_KBYTES = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_log_file_maxsize), ""+LOG_FILE_MAXSIZE_KBYTES));
            LOG_LEVEL = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_log_level), ""+LOG_LEVEL));

            SERVER_PING_TIMEOUT_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_ping_timeout_ms), ""+SERVER_PING_TIMEOUT_MS));
            POWER_SAVING_MODE_TIMEOUT_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_psm_timeout_ms), ""+POWER_SAVING_MODE_TIMEOUT_MS));

            // Parsed as a float, so decimal thresholds are allowed here, while the other numeric
            // keys must be whole numbers.
            MS_ACCELERATION_THRES = Float.valueOf(prefs.getString(res.getString(R.string.pref_key_ms_acc_threshold), ""+MS_ACCELERATION_THRES));
            MS_DEBOUNCE_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_ms_debouce_ms), ""+MS_DEBOUNCE_MS));
            MS_PERIOD_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_ms_period_ms), ""+MS_PERIOD_MS));

            VEHICLE_MINIMUM_STATIONARY_TIME_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_vehicle_min_stationary_time_ms), ""+VEHICLE_MINIMUM_STATIONARY_TIME_MS));
            VEHICLE_STOPPED_MAXIMUM_SPEED = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_vehicle_stopped_max_speed), ""+VEHICLE_STOPPED_MAXIMUM_SPEED));

            DATARECORDER_MOVING_INTERVAL_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_moving_sending_interval_ms), ""+DATARECORDER_MOVING_INTERVAL_MS));
            DATARECORDER_STOPPED_INTERVAL_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_stopped_sending_interval_ms), ""+DATARECORDER_STOPPED_INTERVAL_MS));
            DATARECORDER_START_DELAY_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_first_sending_delay_ms), ""+DATARECORDER_START_DELAY_MS));

            LOCATION_UPDATE_INTERVAL_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_location_update_ms), ""+LOCATION_UPDATE_INTERVAL_MS));
            LOCATION_MAXIMUM_DELAY_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_location_max_delay), ""+LOCATION_MAXIMUM_DELAY_MS));
            LOCATION_MINIMUM_DELAY_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_location_min_delay), ""+LOCATION_MINIMUM_DELAY_MS));
            LOCATION_GPS_PROVIDER_MAXIMUM_DELAY_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_location_gps_max_delay), ""+LOCATION_GPS_PROVIDER_MAXIMUM_DELAY_MS));
            LOCATION_MAXIMUM_ACCURACY_M = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_location_max_accuracy), ""+ LOCATION_MAXIMUM_ACCURACY_M));

            DATAEMITTER_RETRY_TIMEOUT_MS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_sending_retry_timeout_ms), ""+DATAEMITTER_RETRY_TIMEOUT_MS));
            STORAGE_MAX_HOURS = Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_storage_max_hours), ""+STORAGE_MAX_HOURS));

            // Read last, so any failure earlier in the block leaves these two at their previous
            // values.
            ACCEPT_ANY_USER = prefs.getBoolean(res.getString(R.string.pref_key_accept_any_user), ACCEPT_ANY_USER);
            STORAGE_BACKUP_FILE_NAME = prefs.getString(res.getString(R.string.pref_key_backup_file_name), STORAGE_BACKUP_FILE_NAME);

            if (log != null)
                log.info("Configuration loaded.");
        } catch (Exception ex) {
            if (log != null)
                log.error("Error loading configuration: " + ex.getMessage());
            // The exception is swallowed, so callers cannot tell a partial load from a full one.
            ex.printStackTrace();
        }
    }

    public static void initSingleton(Context context) {
        // Load platform user configuration
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();

        // Set singleton
        Configuration temp = new Configuration();
        // Loading into a local first means _instance is assigned only after loading finishes; a
        // repeat call replaces the whole object, and code that kept the old reference keeps the
        // old values.
        temp.loadConfiguration(sharedPref, res);
        _instance = temp;
        // The logger is attached after the first load, so "Configuration loaded." appears only on
        // later loadConfiguration calls.
        _instance.log = new LogHelper(_instance.getClass());
    }
}
