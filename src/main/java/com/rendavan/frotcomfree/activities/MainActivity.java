/*
 * Runs the main tracking screen. It starts the connection service, subscribes to device, server
 * and user status broadcasts, and redraws the login header, warning button, tracking switch and
 * status icons from the shared Device, User and Server singletons. Each broadcast goes through
 * processBroadcast, which suppresses repeated toasts and then calls updateStatus, so the screen
 * always shows singleton state rather than the broadcast's content. The switch and menu only start
 * or stop TrackingService; updateStatus later brings the switch back in line with the device flag.
 * After a login or a tracking start, a throttled background task fetches the device status and
 * stores the email-validation flag on the user.
 */
package com.rendavan.frotcomfree.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.frotcomfree.R;
import com.rendavan.frotcomfree.definitions.server.DeviceStatus;
import com.rendavan.frotcomfree.exceptions.NoPermissionException;
import com.rendavan.frotcomfree.services.ConnectionService;
import com.rendavan.frotcomfree.services.TrackingService;
import com.rendavan.frotcomfree.services.connection_components.ICommunicator;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.statics.Server;
import com.rendavan.frotcomfree.statics.User;
import com.rendavan.frotcomfree.util.CircleImageView;
import com.rendavan.frotcomfree.util.LogHelper;
import com.rendavan.frotcomfree.util.MyBroadcastProcessor;
import com.rendavan.frotcomfree.util.MyBroadcastReceiver;
import com.rendavan.frotcomfree.util.Validations;

public class MainActivity extends AppCompatActivity implements MyBroadcastProcessor {

    /**
     * Shared singletons taken in onCreate; every status decision in this activity reads from them
     * rather than from broadcast extras.
     */
    private Device device;
    private User user;
    private Server server;

    /**
     * Built with this activity as the processor, so every registered action is delivered to
     * processBroadcast.
     */
    private MyBroadcastReceiver receiver;

    private CircleImageView home_pic;
    private TextView home_field_name;

    private TextView statusinfo;

    private CompoundButton tracking_switch;

    private TextView tracking_state_description;

    /**
     * Holds the vehicle, GPS and buffer icons and is hidden as a whole whenever tracking is off.
     */
    private View status_icons;
    private ImageView vehicle_icon, gps_icon;
    private ImageView stored_icon;

    private FloatingActionButton warningbutton;

    /**
     * Time and action of the last toast shown by processBroadcast. A repeat of the same action
     * within 10000 ms is dropped; with the start time of zero the first broadcast always passes
     * the time test.
     */
    private long lastStartEventMillis = 0;
    private String lastStartEvent = "";

    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateStatus checks it before
     * setting the title.
     */
    private MenuItem loginitem;

    private LogHelper log = new LogHelper(this.getClass());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("OnCreate");
        setContentView(R.layout.activity_main);

        warningbutton = (FloatingActionButton) findViewById(R.id.warningbutton);

        statusinfo = (TextView) findViewById(R.id.statusinfo);

        home_field_name = (TextView) findViewById(R.id.home_field_name);
        home_pic = (CircleImageView) findViewById(R.id.home_pic);

        tracking_state_description = (TextView) findViewById(R.id.tracking_state_description);
        tracking_switch = (CompoundButton) findViewById(R.id.tracking_switch);
        // This listener fires both for user taps and for setChecked calls made in code.
        tracking_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Returning early when the new state already matches the device flag means the
                // resync in updateStatus, and the uncheck in startTracking, never start or stop
                // tracking a second time.
                if (isChecked == device.isTracking()) return; // Nothing to do
                track_onClick(tracking_switch);
                // The label follows device.isTracking() rather than isChecked, so it shows the
                // real tracking state.
                tracking_state_description.setText(device.isTracking() ? getString(R.string.tracking_is_active) : getString(R.string.tracking_is_paused));
            }
        });

        status_icons = findViewById(R.id.status_icons);
        gps_icon = (ImageView)findViewById(R.id.gps_status_icon);
        vehicle_icon = (ImageView)findViewById(R.id.vehicle_status_icon);
        stored_icon = (ImageView)findViewById(R.id.buffer_status_icon);

        device = Device.getInstance();
        // Marks the application as running. onResume and processBroadcast check this flag, and
        // stopApplication clears it.
        device.setApplicationUp();

        user = User.getInstance();

        server = Server.getInstance();

        receiver = new MyBroadcastReceiver(this, this);
        // These receivers are unregistered in stopApplication, and in onDestroy when rotation or the
        // system ends this screen.
        receiver.registerBroadcastReceiver(Device.STATUS_START_TRACKING);
        receiver.registerBroadcastReceiver(Device.STATUS_STOP_TRACKING);
        receiver.registerBroadcastReceiver(Device.STATUS_NEW_LOCATION);
        receiver.registerBroadcastReceiver(Device.STATUS_VEHICLE_MOVING);
        receiver.registerBroadcastReceiver(Device.STATUS_VEHICLE_STOPPED);
        receiver.registerBroadcastReceiver(Device.STATUS_MOTION_SENSOR_CHANGED);
        receiver.registerBroadcastReceiver(Server.STATUS_SERVER_CONNECTED);
        receiver.registerBroadcastReceiver(Server.STATUS_SERVER_DISCONNECTED);
        receiver.registerBroadcastReceiver(User.STATUS_USER_NOT_LOGGED);
        receiver.registerBroadcastReceiver(User.STATUS_NEW_LOGIN);
        receiver.registerBroadcastReceiver(User.STATUS_EMAIL_VALIDATION_CHANGED);


        // Start the connection service
        Intent service = new Intent(this, ConnectionService.class);
        // Runs on every creation, including after a rotation; startService on a service that is
        // already running does not create a second instance.
        startService(service);

        // Go to login activity if we haven't any credentials
        if (!user.hasCredentials()) {
            log.debug("No credentials, starting login activity.");
            Intent login = new Intent(this, LoginActivity.class);
            login.putExtra(LoginActivity.DO_ENTRY_ANIMATION, true);
            startActivity(login);
        }

        // The extra is reset on the held intent before the dialog is built, so later reads of this
        // intent see false.
        if (getIntent().getBooleanExtra(Device.SHOW_NO_GPS_WARNING, false)) {
            getIntent().putExtra(Device.SHOW_NO_GPS_WARNING, false);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.network_provider_warning_title);
            alertDialog.setMessage(R.string.network_provider_warning_big_msg);
            alertDialog.setIcon(R.mipmap.ic_gps_low);
            alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.create().show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.info("OnStart");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.info("OnDestroy");
        receiver.unregisterBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.info("OnStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.info("OnResume");

        // Once stopApplication has marked the app down, a resumed instance finishes itself.
        if (!device.isApplicationUp()) {
            finish();
        }

        try {
            // If a permission is missing, tryGetIMEI throws. The exception's own request is fired
            // and the method returns, skipping the auto-login and the screen refresh.
            device.tryGetIMEI(this);
        } catch (NoPermissionException e) {
            e.RequestForPermission();
            return;
        }

        // Try connect server
        ICommunicator communicator = server.getCommunicator();
        // With no communicator yet, no login is attempted; the screen is still refreshed.
        if (communicator != null) communicator.forceAutoLoginAttempt();

        updateStatus();
    }

    @Override
    public void onBackPressed() {
        // Exiting needs a Yes in this dialog; only that path calls stopApplication, and No leaves
        // everything running.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.exit));
        alertDialog.setMessage(R.string.are_you_sure_you_want_to_exit);
        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopApplication();
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        loginitem = menu.findItem(R.id.login_item);
        if (loginitem != null) {
            // The title mirrors the login state here; updateStatus keeps it current afterwards.
            loginitem.setTitle(user.isLoggedIn() ? R.string.logout : R.string.login);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.login_item: {
                // When logged in, tracking is stopped without a confirmation before the logout.
                // The login screen then opens in either case.
                if (user.isLoggedIn()) {
                    if (device.isTracking()) {
                        stopTracking(false);
                    }
                    user.logout(this);
                    user.logoutAndClearPassword(this);
                }
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);

                return true;
            }
            case R.id.settings_item:
                settings_onClick(null);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tracking is stopped first, while the app flag is still up. Then the connection service and
     * the receiver are stopped, and only after that is the app marked down and the activity
     * finished. Once the flag is down, a restarted instance finishes in onResume and no late
     * broadcast is processed.
     */
    public void stopApplication() {
        if (device.isTracking()) stopTracking(false);
        Intent service = new Intent(this, ConnectionService.class);
        stopService(service);
        receiver.unregisterBroadcastReceiver();
        device.setApplicationDown();
        finish();
    }

    public void warning_onClick(View v) {
        showWarningSnackbar();
    }

    /**
     * Rebuilds the whole screen from the singletons and can be called any number of times. It runs
     * from onResume, from each processed broadcast, from the status tap and from a cancelled stop
     * dialog.
     */
    private void updateStatus() {

        if (user.isLoggedIn()) {
            home_pic.setBorderColor(ContextCompat.getColor(this, R.color.blue));
            home_field_name.setText(user.getUsername());
        } else {
            home_pic.setBorderColor(ContextCompat.getColor(this, R.color.red));
            home_field_name.setText(getString(R.string.not_logged_in));
        }

        if (loginitem != null) loginitem.setTitle(user.isLoggedIn() ? R.string.logout : R.string.login);

        boolean showWarning = false;

        // Any failing account or connection condition is enough to show the warning button.
        if (!user.isLoggedIn() || !server.isServerConnected() || !user.getEmailValidated()) {
            showWarning = true;
        }

        if (device.isTracking()) {
            // While tracking, a missing, invalid or non-GPS last location also raises the warning.
            // The null test comes first, so the later calls short-circuit before touching a null
            // location.
            if (device.getLastLocation() == null ||
                    !Validations.isValidLocation(device.getLastLocation(), System.currentTimeMillis()) ||
                    !device.getLastLocation().getProvider().equals(LocationManager.GPS_PROVIDER)) {
                showWarning = true;
            }
        }

        warningbutton.setVisibility(showWarning ? View.VISIBLE : View.GONE);

        // setChecked is called only on a mismatch. Together with the listener's early return, this
        // sync never toggles tracking.
        if (tracking_switch.isChecked() != device.isTracking()) {
            tracking_switch.setChecked(device.isTracking());
        }
        tracking_state_description.setText(device.isTracking() ? getString(R.string.tracking_is_active) : getString(R.string.tracking_is_paused));

        if (!device.isTracking()) {
            status_icons.setVisibility(View.GONE);
        } else {
            status_icons.setVisibility(View.VISIBLE);
            // The buffer icon needs two or more pending records: 1 leaves it hidden, 2 shows it.
            stored_icon.setVisibility(device.getPendingRecords() > 1 ? View.VISIBLE : View.GONE);
            vehicle_icon.setImageDrawable(device.getVehicleMoving() ? getResources().getDrawable(R.mipmap.ic_car_moving) : getResources().getDrawable(R.mipmap.ic_car_stopped));
            // GPS icon: good for a valid GPS fix within LOCATION_MAXIMUM_ACCURACY_M, low for a
            // valid fix from another provider, no signal otherwise. The test is "not greater
            // than", so with a limit of 50 a GPS fix at 50 m shows good and one at 51 m shows no
            // signal.
            if (Validations.isValidLocation(device.getLastLocation(), System.currentTimeMillis()) &&
                    !(device.getLastLocation().getAccuracy() > Configuration.getInstance().LOCATION_MAXIMUM_ACCURACY_M) ) {
                if (device.getLastLocation().getProvider().equals(LocationManager.GPS_PROVIDER)) gps_icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_gps_good));
                else gps_icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_gps_low));
            } else {
                gps_icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_gps_no_signal));
            }
        }

        // The debug panel shows the fix age in whole seconds by integer division, so a fix taken
        // 2500 ms ago shows 2. Without a fix, the provider is empty, the age is -1 and the
        // accuracy is 0.
        if (!Configuration.getInstance().SHOW_DEBUG_STATUS) statusinfo.setVisibility(View.GONE);
        else {

            try {
                statusinfo.setText(String.format(
                        "\r\n" +
                                "Conn: %b\r\n" +
                                "Track: %b (%d)\r\n" +
                                "Prov: %s (%d)(%d)\r\n" +
                                "Mov: %b (%b)\r\n" +
                                "IMEI: %s",
                        server.isServerConnected(),
                        device.isTracking(),
                        device.getPendingRecords(),
                        (device.getLastLocation() == null ? "" : device.getLastLocation().getProvider()),
                        device.getLastLocation() == null ? -1 : (System.currentTimeMillis() - device.getLastLocation().getTime()) / 1000,
                        (int)(device.getLastLocation() == null ? 0 : device.getLastLocation().getAccuracy()),
                        device.getVehicleMoving(),
                        device.getMotionStatus(),
                        device.tryGetIMEI(this)
                ));
                statusinfo.setVisibility(View.VISIBLE);
            } catch (NoPermissionException e) {
                // If tryGetIMEI throws, the panel text and visibility are left as they were and
                // only the permission request is made.
                e.RequestForPermission();
            }
        }
    }

    /**
     * Checks the causes in a fixed order (login, location, email validation, server connection)
     * and explains only the first that applies; each branch returns. If none applies, nothing is
     * shown.
     */
    private void showWarningSnackbar() {
        if (!user.isLoggedIn()) {
            Snackbar snackbar = Snackbar.make(warningbutton, getString(R.string.not_logged_in), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(i);
                        }
                    });
            snackbar.show();
            return;
        }
        // The location branch is taken only while tracking. Inside it, a valid network-provider
        // fix gets the detailed dialog, and a null, invalid or other-provider fix gets the short
        // snackbar.
        if (device.isTracking() && (device.getLastLocation() == null ||
                !Validations.isValidLocation(device.getLastLocation(), System.currentTimeMillis()) ||
                !device.getLastLocation().getProvider().equals(LocationManager.GPS_PROVIDER))) {
            if (device.getLastLocation() != null &&
                    Validations.isValidLocation(device.getLastLocation(), System.currentTimeMillis()) &&
                    device.getLastLocation().getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.network_provider_warning_title));
                alertDialog.setMessage(R.string.network_provider_warning_big_msg);
                alertDialog.setIcon(R.mipmap.ic_gps_low);
                alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            } else {
                Snackbar.make(warningbutton, getString(R.string.cant_get_location), Snackbar.LENGTH_LONG).show();
            }
            return;
        }
        if (!user.getEmailValidated()) {
            Snackbar snackbar = Snackbar.make(warningbutton, getString(R.string.email_not_validated), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.resend_validation_email), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            server.getCommunicator().resendValidationEmailAsync();
                            // Treat the email as validated after resending
                            user.setEmailValidated(MainActivity.this, true);
                        }
                    });
            snackbar.show();
            return;
        }
        if (!server.isServerConnected()) {
            Snackbar.make(warningbutton, getString(R.string.cant_connect_server), Snackbar.LENGTH_LONG).show();
            return;
        }

    }

    /**
     * Starting has no confirmation, while stopping goes through the confirmation dialog in
     * stopTracking.
     */
    public void track_onClick(View v) {
        log.debug("TrackButton click, was tracking: %b", device.isTracking());

        if (!device.isTracking()) {
            startTracking();
        } else {
            stopTracking(true);
        }
    }

    public void status_onClick(View v) {
        log.debug("Status click");
        // Manual refresh of the screen from the current singleton state.
        updateStatus();
    }

    public void learnmore_onClick(View v) {
        log.debug("Learn more click");
        // The address comes from a string resource and opens in whatever app handles ACTION_VIEW.
        Uri uriUrl = Uri.parse(getString(R.string.rendavan_http_link));
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    public void settings_onClick(View v) {
        log.debug("Settings click");
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    /**
     * The status-icon handlers below only show fixed informational text and close on OK; none of
     * them changes any state.
     */
    public void gpsStatusIconOnClick(View view) {
        log.debug("gpsStatusIconOnClick");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.gps_status_title));
        alertDialog.setMessage(getString(R.string.gps_status_message));
        alertDialog.setIcon(getResources().getDrawable(R.mipmap.ic_gps_good));
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { dialog.cancel();}
        });
        alertDialog.show();
    }
    public void vehicleStatusIconOnClick(View view) {
        log.debug("vehicleStatusIconOnClick");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.vehicle_status_title));
        alertDialog.setMessage(getString(R.string.vehicle_status_message));
        alertDialog.setIcon(getResources().getDrawable(R.mipmap.ic_car_moving));
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { dialog.cancel();}
        });
        alertDialog.show();
    }
    public void bufferStatusIconOnClick(View view) {
        log.debug("bufferStatusIconOnClick");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.buffer_status_message));
        alertDialog.setIcon(getResources().getDrawable(R.drawable.ic_bluetooth));
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { dialog.cancel();}
        });
        alertDialog.show();
    }

    public void bluetoothStatusIconOnClick(View view) {
        log.debug("bluetoothIconOnClick");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("IDD Bluetooth Connection");
        alertDialog.setMessage("BlaBla");
        alertDialog.setIcon(getResources().getDrawable(R.drawable.ic_bluetooth));
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { dialog.cancel();}
        });
        alertDialog.show();
    }

    /**
     * Settings opens the system location-source screen. Since startTracking has already unchecked
     * the switch, tracking has to be turned on again after returning.
     */
    public void showSettingsAlert(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getString(R.string.request_gps_settings_title));

        alertDialog.setMessage(getString(R.string.request_gps_settings));

        alertDialog.setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        MainActivity.this.startActivity(intent);
                    }
        });

        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { dialog.cancel();}
        });

        alertDialog.show();
    }

    /**
     * The Bluetooth checks only warn or prompt and never block tracking. The start is blocked only
     * when fine-location permission is missing (the method returns) or when the GPS provider is
     * off (the service is not started).
     */
    private void startTracking() {

        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Smartphone doesn't suppport Bluetooth Le", Toast.LENGTH_SHORT).show();
        } else {
            log.info("Bluetooth supports LE");
        }

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.

        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter, meaning no Bluetooth on the device, also fires the enable
        // request.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            log.info("Bluetooth asked to turn on");
        }

        // Always require a fine location when tracking, check now.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is requested with request code 1, and this attempt ends after the
            // snackbar, so tracking does not start now.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);

            Snackbar.make(tracking_switch, getString(R.string.no_gps_permission), Snackbar.LENGTH_LONG).show();
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        // setChecked(false) re-enters the switch listener, which returns early because
        // device.isTracking() is still false.
        if (!enabled) {
            showSettingsAlert();
            tracking_switch.setChecked(false);
        }

        // The provider is queried again instead of reusing enabled; TrackingService starts only
        // while GPS is on.
        if (locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            Intent service = new Intent(this, TrackingService.class);
            startService(service);
        }
    }

    /**
     * With confirmation, TrackingService stops only on Yes. Cancel calls updateStatus, which sets
     * the switch the user already flipped off back to on, because the device is still tracking.
     */
    private void stopTracking(boolean confirmation) {

        // Captured for the Intent inside the anonymous listener, where this refers to the listener
        // instead of the activity.
        final Activity activity = this;

        if (confirmation) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // Setting Dialog Title
            alertDialog.setTitle(getString(R.string.stop_tracking));

            // Setting Dialog Message
            alertDialog.setMessage(getString(R.string.alert_stop_tracking));

            // Setting Positive "Yes" Button
            alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent service = new Intent(activity, TrackingService.class);
                    stopService(service);
                }
            });

            // Setting Negative "Cancel" Button
            alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    updateStatus();
                }
            });

            // Showing Alert Message
            alertDialog.show();

        } else {
            // Stops immediately without a dialog; logout and exit use this path.
            Intent service = new Intent(this, TrackingService.class);
            stopService(service);
        }
    }

    private void getDeviceStatus() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Device status is fetched only for logged-in users.
        if (!user.isLoggedIn()) return;

        // At most one fetch runs at a time, and at most one starts every 30000 ms. lastGetDevice
        // starts at zero, so the first call passes. A call 20 s later returns here, and one 31 s
        // later starts a new task if the previous one has finished.
        if (getDeviceTask != null || System.currentTimeMillis() - lastGetDevice <= 30000) return;

        lastGetDevice = System.currentTimeMillis();

        getDeviceTask = new GetDeviceStatusTask(this);
        getDeviceTask.execute();
    }
    /**
     * Holds the running task and acts as the in-flight marker checked by getDeviceStatus. It is
     * cleared in onPostExecute or onCancelled.
     */
    private GetDeviceStatusTask getDeviceTask;
    private long lastGetDevice;

    /**
     * A non-static inner class, so it reads and clears the activity's server, user and
     * getDeviceTask fields directly.
     */
    public class GetDeviceStatusTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;

        private DeviceStatus result;

        GetDeviceStatusTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A task that is no longer the current one skips the server call.
            if (getDeviceTask != this) {
                return false;
            }

            // result stays null when there is no communicator, and getDeviceStatus may itself
            // return null; onPostExecute drops both cases.
            if (server != null && server.getCommunicator() != null) {
                result = server.getCommunicator().getDeviceStatus();
                return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Only the current task clears getDeviceTask and applies the result. A failed fetch or a
            // null result is dropped after the field is cleared.
            if (getDeviceTask == this) {

                getDeviceTask = null;
                if (result == null) return;

                log.debug("Received: %s", result.toString());

                // Only IsEmailValidated is taken from the fetched status. It feeds the email
                // warning in updateStatus and showWarningSnackbar.
                user.setEmailValidated(context, result.IsEmailValidated);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation clears the field without the ownership check used in onPostExecute.
            getDeviceTask = null;
        }
    }



    @Override
    public void processBroadcast(Intent msg) {
        // After setApplicationDown, broadcasts are ignored entirely, including the screen refresh.
        if (!device.isApplicationUp()) return;

        // Don't show the same Toast twice or more in less than 10 seconds.
        if (System.currentTimeMillis() - lastStartEventMillis < 10000 && msg.getAction().equals(lastStartEvent)) return;

        if (msg.getAction().equals(Server.STATUS_SERVER_CONNECTED)) {
            Toast.makeText(this, getString(R.string.server_connected), Toast.LENGTH_SHORT).show();
            lastStartEventMillis = System.currentTimeMillis();
            lastStartEvent = Server.STATUS_SERVER_CONNECTED;
        } else if (msg.getAction().equals(User.STATUS_NEW_LOGIN)) {
            Toast.makeText(this, getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
            // A new login or a tracking start also asks for the throttled device-status fetch,
            // which may return without doing anything.
            getDeviceStatus();
            lastStartEventMillis = System.currentTimeMillis();
            lastStartEvent = User.STATUS_NEW_LOGIN;
        } else if (msg.getAction().equals(Device.STATUS_START_TRACKING)) {
            Toast.makeText(this, getString(R.string.tracking_info), Toast.LENGTH_LONG).show();
            getDeviceStatus();
            lastStartEventMillis = System.currentTimeMillis();
            lastStartEvent = Device.STATUS_START_TRACKING;
        }

        // Every action that gets past the checks refreshes the screen, including those without a
        // toast, such as location, motion and disconnect events.
        updateStatus();
    }

}
