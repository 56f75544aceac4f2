/*
 * Robolectric tests drive tracking end to end. The main screen's switch starts TrackingService,
 * shadow location and sensor managers feed it fixes and accelerometer samples, and the standIn
 * server receives the records. Every test calls prepare() first: it sets short timings, logs in,
 * grants location, enables GPS, adds an accelerometer and builds the main screen into the main
 * field. Device, Configuration, Server and User are singletons shared by the screen, the services
 * and the test, and most checks read them. Services and emitter threads run off the test thread,
 * so results are awaited with waitFor or idle rather than checked at once.
 */
package com.rendavan.frotcomfree;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.CompoundButton;

import com.rendavan.frotcomfree.activities.LoginActivity;
import com.rendavan.frotcomfree.activities.MainActivity;
import com.rendavan.frotcomfree.activities.SettingsActivity;
import com.rendavan.frotcomfree.definitions.client.TrackingPacket;
import com.rendavan.frotcomfree.services.TrackingService;
import com.rendavan.frotcomfree.services.tracking_components.DataEmitter;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.statics.Server;
import com.rendavan.frotcomfree.statics.User;
import com.rendavan.frotcomfree.stubs.TrackingServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tracking from MainActivity's switch through TrackingService to the stand-in server. */
public class TrackingTest extends AppTestCase {

    /**
     * Set by prepare() and reused by the helpers and tests below.
     */
    private MainActivity main;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private Sensor accelerometer;

    /** Logged in, short timings, location granted, GPS on, an accelerometer, the main screen. */
    private void prepare() throws Exception {
        // Short timings keep the tests fast. The first send comes after 100 ms, retries come every
        // 300 ms, and the vehicle counts as stopped after 1500 ms without motion.
        setting(R.string.pref_key_first_sending_delay_ms, "100");
        setting(R.string.pref_key_sending_retry_timeout_ms, "300");
        setting(R.string.pref_key_vehicle_min_stationary_time_ms, "1500");
        logInByItself();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the shadow sensor manager so the tracking code can find it
        // and shake() can reach its listeners.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void switchTracking(boolean on) throws Exception {
        ((CompoundButton) main.findViewById(R.id.tracking_switch)).setChecked(on);
        // Running the services lets the start or stop caused by the switch take effect.
        runServices();
    }

    private void startTracking() throws Exception {
        switchTracking(true);
        // Waits until the device state reports tracking before the test goes on.
        waitFor(() -> Device.getInstance().isTracking());
    }

    private TrackingService service() {
        // Reads the running TrackingService from the services map. This fails with a
        // NullPointerException if the service was never started.
        return (TrackingService) services.get(TrackingService.class.getName()).get();
    }

    /**
     * Builds a fix at one fixed point with 8 m accuracy, the given speed in m/s and the current
     * time.
     */
    private static Location fix(String provider, float speed) {
        Location location = new Location(provider);
        location.setLatitude(38.71234);
        location.setLongitude(-9.13901);
        location.setAccuracy(8);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Samples that change by more than MS_ACCELERATION_THRES each time, or that stay still. */
    private void shake(boolean moving) {
        // When moving, the samples alternate between 6,6,6 and 0,0,0, a jump of 6 on each axis at
        // every step. When still, all 40 samples are zeros.
        for (int i = 0; i < 40; i++) {
            float value = moving && i % 2 == 0 ? 6 : 0;
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{value, value, value}).build());
        }
        // idle() lets the main looper handle the events before the caller checks the vehicle
        // state.
        idle();
    }

    private List<TrackingPacket> waitForRecords(int count) throws Exception {
        // Waits until the server holds at least count records and the app reports none pending. It
        // then returns the server's whole list, which may hold more than count.
        waitFor(() -> standIn.records(IMEI).size() >= count && Device.getInstance().getPendingRecords() == 0);
        return standIn.records(IMEI);
    }

    @Test
    public void trackingSendsRecordsOfTheFixToTheServer() throws Exception {
        prepare();
        // The fix is given before tracking starts, and the first record is checked for its
        // latitude.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 0));
        startTracking();

        // The foreground notification's first action must be the stop action.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.stop_tracking), notification.actions[0].title.toString());
        waitFor(() -> main.findViewById(R.id.status_icons).getVisibility() == View.VISIBLE);

        TrackingPacket record = waitForRecords(1).get(0);
        assertEquals(TrackingPacket.REASON_PERIODIC, record.Reason);
        assertEquals(38.71234, record.GPS.Latitude, 0.00001);
        assertEquals(1, record.GPS.Provider);
        assertTrue(record.Status.IsConnected);
        // No Bluetooth link: the CAN part says no OBD.
        assertFalse(record.Can.hasOBD);
        assertEquals(38.71234, Device.getInstance().getLastLocation().getLatitude(), 0.00001);

        // A Bluetooth ACL connection broadcast by itself must set hasOBD on the device.
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED));
        idle();
        assertTrue(Device.getInstance().getHasOBD());
    }

    @Test
    public void trackingNeedsTheLocationPermissionAndGps() throws Exception {
        prepare();
        // With fine location denied, switching on must show a snackbar, ask for the permission and
        // start no service.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        switchTracking(true);
        idle();
        assertEquals(app.getString(R.string.no_gps_permission), snackbar(main, android.support.design.R.id.snackbar_text).getText().toString());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(services.get(TrackingService.class.getName()));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is now granted but GPS is off. The switch is set off first, so setting it on
        // again counts as a change.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ((CompoundButton) main.findViewById(R.id.tracking_switch)).setChecked(false);
        switchTracking(true);
        // The app must ask for the GPS settings, turn the switch back off and start no service.
        assertEquals(app.getString(R.string.request_gps_settings), dialogMessage());
        assertFalse(((CompoundButton) main.findViewById(R.id.tracking_switch)).isChecked());
        assertNull(services.get(TrackingService.class.getName()));
    }

    @Test
    public void motionAndMovingFixesSetTheVehicleStatus() throws Exception {
        prepare();
        startTracking();
        waitForRecords(1);

        // Alternating samples must mark the vehicle moving at once.
        shake(true);
        assertTrue(Device.getInstance().getVehicleMoving());
        // Stopped only once VEHICLE_MINIMUM_STATIONARY_TIME_MS has passed without motion.
        shake(false);
        assertTrue(Device.getInstance().getVehicleMoving());
        // The start of motion must have produced a second record with reason REASON_MS_EVENT.
        assertEquals(TrackingPacket.REASON_MS_EVENT, waitForRecords(2).get(1).Reason);
        // 1600 ms is past the 1500 ms stationary time set in prepare(), so the next still samples
        // mark the vehicle stopped.
        Thread.sleep(1600);
        shake(false);
        assertFalse(Device.getInstance().getVehicleMoving());

        // 5 m/s is 18 km/h, above VEHICLE_STOPPED_MAXIMUM_SPEED.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 5));
        idle();
        assertTrue(Device.getInstance().getVehicleMoving());
    }

    @Test
    public void recordsWaitForTheServerAcrossAStopAndStart() throws Exception {
        prepare();
        // A record every 300 ms while stopped makes records pile up quickly once the server is
        // gone.
        setting(R.string.pref_key_stopped_sending_interval_ms, "300");
        startTracking();
        waitForRecords(1);
        // The address is kept so a server can be started again on the same port later.
        String address = Configuration.getInstance().SERVER_ADDR;
        standIn.stop();

        // With the server down the records stay stored on the device; the test waits for at least
        // two.
        waitFor(() -> Device.getInstance().getPendingRecords() >= 2);
        int stored = Device.getInstance().getPendingRecords();
        // The notification's stop action.
        app.startService(shadowOf(shadowOf(service()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent());
        runServices();
        assertFalse(Device.getInstance().isTracking());

        // Started again at once: once the stopped emitter has finished, new records still reach the storage.
        List<Thread> stopping = new ArrayList<>();
        // Emitter threads still running from the stopped session are collected before tracking
        // starts again, so the test can join them.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof DataEmitter)
                stopping.add(thread);
        startTracking();
        for (Thread thread : stopping)
            thread.join();
        // The stored count must grow past the value taken before the stop.
        waitFor(() -> Device.getInstance().getPendingRecords() > stored);

        // The server is back, having lost its sessions: the app logs in again and sends them all.
        standIn = new TrackingServer(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
        standIn.addUser(EMAIL, PASSWORD);
        standIn.addDevice(IMEI, EMAIL);
        standIn.start();
        // Every record stored during the outage must reach the new server.
        waitFor(() -> standIn.records(IMEI).size() >= stored);
    }

    @Test
    public void powerSavingModeStopsTrackingAndRecordsOnStatusChangesOnly() throws Exception {
        prepare();
        startTracking();
        waitForRecords(1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_key_power_mode))).setChecked(true);
        // Turning power saving on shows its explanation in a dialog. Running the services then
        // must stop tracking.
        idle();
        assertEquals(app.getString(R.string.pref_summary_power_mode), dialogMessage());
        runServices();
        assertFalse(Device.getInstance().isTracking());
        assertTrue(Configuration.getInstance().POWER_SAVING_MODE);
        // Waits for the pending count to read -1, the same value the switch test waits for after a
        // stop.
        waitFor(() -> Device.getInstance().getPendingRecords() == -1);
        long lastRecord = Device.getInstance().getLastRecordGeneratedTS();

        startTracking();
        // In power saving mode, starting tracking must request no GPS updates and make no new
        // record within 500 ms.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Thread.sleep(500);
        assertEquals(lastRecord, Device.getInstance().getLastRecordGeneratedTS());

        // A status change turns GPS on; its first valid fix makes the record.
        shake(true);
        // Motion alone must make the app request GPS updates.
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10));
        idle();
        waitFor(() -> Device.getInstance().getLastRecordGeneratedTS() != lastRecord);
        List<TrackingPacket> records = waitForRecords(2);
        assertEquals(TrackingPacket.REASON_MS_EVENT, records.get(records.size() - 1).Reason);
        // Once the record is made, the GPS requests must be gone again.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aRecordWithoutAFixRaisesTheGpsWarning() throws Exception {
        prepare();
        startTracking();

        // No fix is ever given, so the app must start MainActivity with SHOW_NO_GPS_WARNING set.
        // Peeking leaves the intent in place for startedActivity below.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().getBooleanExtra(Device.SHOW_NO_GPS_WARNING, false));
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        // The notification's sound URI must end with the raw resource id of the sonar sound.
        assertTrue(notification.sound.toString().endsWith("/" + R.raw.sonar));

        Intent warning = startedActivity(MainActivity.class);
        // Building the screen from that intent must show the big network provider warning.
        Robolectric.buildActivity(MainActivity.class, warning).setup();
        assertEquals(app.getString(R.string.network_provider_warning_big_msg), dialogMessage());
    }

    @Test
    public void theSwitchStopsTrackingAfterConfirmation() throws Exception {
        prepare();
        startTracking();

        // Switching off asks for confirmation. The negative answer must keep tracking and put the
        // switch back on.
        switchTracking(false);
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        runServices();
        assertTrue(Device.getInstance().isTracking());
        assertTrue(((CompoundButton) main.findViewById(R.id.tracking_switch)).isChecked());

        switchTracking(false);
        // The positive answer must stop tracking, clear the network location requests and hide the
        // status icons.
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        runServices();
        assertFalse(Device.getInstance().isTracking());
        waitFor(() -> Device.getInstance().getPendingRecords() == -1);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        waitFor(() -> main.findViewById(R.id.status_icons).getVisibility() == View.GONE);
        // A moving fix after the stop no longer sets the vehicle status.
        Device.getInstance().setLastLocation(app, fix(LocationManager.GPS_PROVIDER, 5));
        idle();
        assertFalse(Device.getInstance().getVehicleMoving());
    }

    /**
     * Clicks the warning button and returns the text of the snackbar it shows.
     */
    private String warning() {
        main.findViewById(R.id.warningbutton).performClick();
        return snackbar(main, android.support.design.R.id.snackbar_text).getText().toString();
    }

    @Test
    public void theWarningButtonExplainsTheFirstProblem() throws Exception {
        prepare();
        // The first problem checked is the missing login, and the snackbar action must lead to the
        // login screen.
        User.getInstance().logout(app);
        assertEquals(app.getString(R.string.not_logged_in), warning());
        snackbar(main, android.support.design.R.id.snackbar_action).performClick();
        assertNotNull(startedActivity(LoginActivity.class));

        // The login makes GetDeviceStatusTask read the e-mail flag: not validated yet.
        Server.getInstance().getCommunicator().login(EMAIL, PASSWORD);
        waitFor(() -> !User.getInstance().getEmailValidated());
        startTracking();
        // While tracking with no fix yet, the location problem must come before the e-mail one.
        assertEquals(app.getString(R.string.cant_get_location), warning());

        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 0));
        idle();
        assertEquals(app.getString(R.string.email_not_validated), warning());
        // After the snackbar action, the server's device status must turn validated.
        snackbar(main, android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> Server.getInstance().getCommunicator().getDeviceStatus().IsEmailValidated);

        // Removing the active network and broadcasting the change must drop the server link, which
        // then becomes the warning shown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(Server.getInstance().isServerConnected());
        assertEquals(app.getString(R.string.cant_connect_server), warning());
    }

    @Test
    public void exitStopsTrackingAndTheConnection() throws Exception {
        prepare();
        startTracking();

        // Back asks whether to exit. Confirming must stop tracking, mark the app down, stop every
        // service and finish the screen.
        main.onBackPressed();
        assertEquals(app.getString(R.string.are_you_sure_you_want_to_exit), dialogMessage());
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        runServices();
        assertFalse(Device.getInstance().isTracking());
        assertFalse(Device.getInstance().isApplicationUp());
        assertTrue(services.isEmpty());
        assertTrue(main.isFinishing());
    }
}
