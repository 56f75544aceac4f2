/*
 * Holds the process-wide tracking state in one shared instance: the device identifier, last
 * location, moving and motion flags, OBD values, packet storage and a running flag. Most setters
 * publish a local broadcast so other components can react, and the moving flag is also kept in
 * default shared preferences so it survives restarts. generateNewRecord combines the current
 * location, the moving flag, the Server singleton's connection flag and the OBD values into a
 * TrackingPacket. It adds that packet to storage and compares it with the previous one to raise a
 * GPS-lost broadcast. initSingleton must run before getInstance, and setPacketStorage must run
 * before any record can be stored.
 */
package com.rendavan.frotcomfree.statics;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.rendavan.frotcomfree.definitions.client.CANBusPacket;
import com.rendavan.frotcomfree.definitions.client.GPSPacket;
import com.rendavan.frotcomfree.definitions.client.StatusPacket;
import com.rendavan.frotcomfree.definitions.client.TrackingPacket;
import com.rendavan.frotcomfree.exceptions.NoPermissionException;
import com.rendavan.frotcomfree.services.ConnectionService;
import com.rendavan.frotcomfree.services.TrackingService;
import com.rendavan.frotcomfree.storage.IPacketStorage;
import com.rendavan.frotcomfree.util.LogHelper;
import com.rendavan.frotcomfree.util.MyBroadcastHelper;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class Device {
    /**
     * Broadcast action sent from generateNewRecord when packets turn from valid to invalid GPS, or
     * stop coming from provider 1.
     */
    public static String GPS_LOST_EVENT = "com.rendavan.frotcomtracking.Device.GPS_LOST_EVENT";
    public static String SHOW_NO_GPS_WARNING = "com.rendavan.frotcomtracking.Device.SHOW_NO_GPS_WARNING";

    /**
     * Extra key under which setLastLocation attaches the Location to the STATUS_NEW_LOCATION
     * intent.
     */
    public static String EXTRA_NEW_LOCATION = "location";

    /**
     * Action names for local broadcasts sent by the setters below. Moving and motion broadcasts go
     * out only when the value changes, while new-location and start/stop-tracking broadcasts go
     * out on every call.
     */
    public static String STATUS_NEW_LOCATION = "com.rendavan.frotcomtracking.Device.NEW_LOCATION";
    public static String STATUS_MOTION_SENSOR_CHANGED = "com.rendavan.frotcomtracking.Device.MOTIONSENSOR_CHANGED";
    public static String STATUS_VEHICLE_MOVING = "com.rendavan.frotcomtracking.Device.VEHICLE_MOVING";
    public static String STATUS_VEHICLE_STOPPED = "com.rendavan.frotcomtracking.Device.VEHICLE_STOPPED";
    public static String STATUS_VEHICLE_STATUS_CHANGED = "com.rendavan.frotcomtracking.Device.VEHICLE_STATUS_CHANGED";
    public static String STATUS_START_TRACKING = "com.rendavan.frotcomtracking.Device.START_TRACKING";
    public static String STATUS_STOP_TRACKING = "com.rendavan.frotcomtracking.Device.STOP_TRACKING";

    /**
     * Shared-preferences key that persists vehicleMoving; initSingleton reads it back and
     * setVehicleStatus writes it.
     */
    private static String PREF_KEY_VEHICLE_MOVING = "pref_key_vehicle_moving";

    // Singleton
    private static Device _instance = null;
    private SharedPreferences preferences;

    /**
     * Stays null until setLastLocation is first called; generateNewRecord passes it as is to
     * GPSPacket, even while it is still null.
     */
    private Location lastLocation = null;
    /**
     * Stays empty until initSingleton or tryGetIMEI fills it, and remains empty if
     * READ_PHONE_STATE is not granted.
     */
    private String IMEI = "";
    /**
     * Restored from preferences in initSingleton, so after a restart it holds the last persisted
     * state rather than false.
     */
    private boolean vehicleMoving = false;
    private boolean motionStatus = false;
    /**
     * Set by updateTrackingStatus; isTracking treats null as not tracking.
     */
    private TrackingService tracking = null;

    /**
     * Must be set through setPacketStorage before generateNewRecord stores anything;
     * getPendingRecords returns -1 while it is null.
     */
    private IPacketStorage storage = null;
    /**
     * Wall-clock millis of the last generateNewRecord call that found storage; stays 0 if there
     * has been none.
     */
    private long lastRecordGeneratedTS = 0;
    /**
     * Previous packet, kept only to detect transitions into GPS loss so that the event fires once
     * per transition rather than on every record.
     */
    private TrackingPacket lastPacket = null;

    /**
     * Optional writer; setAlternativeLogOutput flushes a new one before storing it.
     */
    private OutputStreamWriter alternativeLogOutput = null;

    // Variável para saber se a aplicação continua ativa
    private boolean keepRunning = true;

    private LogHelper log = new LogHelper(this.getClass());

    // region Dados de Obdii
    private boolean hasOBD = true;
    /**
     * Initial value reported in CAN bus packets until setRPM changes it; hasOBD likewise starts as
     * true.
     */
    private short RPM = 1000;

    public boolean getHasOBD() {
        return hasOBD;
    }

    public void setHasOBD(boolean hasOBD) {
        this.hasOBD = hasOBD;
    }

    public short getRPM() { return RPM; }

    public void setRPM(short rpm) { RPM = rpm; }
    // endregion


    private Device() {
    }

    /**
     * Throws rather than creating the instance lazily, because building one needs a Context;
     * initSingleton must have run first.
     */
    public static Device getInstance() {
        if (_instance == null) {
            throw new NullPointerException("Singleton Device wasn't initialized.");
        }
        return _instance;
    }

    /**
     * Fills a fresh instance and assigns it only at the end, so getInstance does not return a
     * partly set-up object. Calling it again replaces the instance and drops its location, storage
     * and tracking references.
     */
    public static void initSingleton(Context context) {
        Device newInstance = new Device();

        // Without READ_PHONE_STATE the identifier is left empty; tryGetIMEI can fill it in later
        // once permission is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.
                    getSystemService(Context.TELEPHONY_SERVICE);

            try {
                newInstance.IMEI = telephonyManager.getDeviceId();
            } catch (Exception e) {
                // If getDeviceId throws, the identifier falls back to "F" plus the first 14
                // characters of ANDROID_ID, which gives 15 characters in total.
                newInstance.IMEI = "F" + Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID).substring(0, 14);
            }
        }

        newInstance.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        newInstance.vehicleMoving = newInstance.preferences.getBoolean(PREF_KEY_VEHICLE_MOVING, false);

        _instance = newInstance;
    }

    public String getIMEI() {
        return IMEI;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Try to get an IMEI, if has permission.
     *
     * @param ctxt Context to supply the permission check.
     * @return IMEI
     * @throws com.rendavan.frotcomfree.exceptions.NoPermissionException if no permission is granted.
     */
    public String tryGetIMEI(Activity ctxt) throws NoPermissionException {
        if (ContextCompat.checkSelfPermission(ctxt, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new NoPermissionException(ctxt, Manifest.permission.READ_PHONE_STATE);
        } else {
            // If permission has been granted, it's ok to get the IMEI
            TelephonyManager telephonyManager = (TelephonyManager) ctxt.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                IMEI = telephonyManager.getDeviceId();
            } catch (Exception e) {
                // Same fallback as initSingleton, but ANDROID_ID is read through the application
                // context.
                IMEI = "F" + Settings.Secure.getString(
                        ctxt.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID).substring(0, 14);
            }

            // A successful call also launches ConnectionService, after the identifier has been
            // set.
            ctxt.startService(new Intent(ctxt, ConnectionService.class));

            return IMEI;
        }
    }

    /**
     * Stores the fix and always broadcasts STATUS_NEW_LOCATION with it attached, even when the
     * location is unchanged or null.
     */
    public void setLastLocation(Context context, Location newLocation) {
        lastLocation = newLocation;

        Intent intent = new Intent();
        intent.setAction(STATUS_NEW_LOCATION);
        intent.putExtra(EXTRA_NEW_LOCATION, lastLocation);

        MyBroadcastHelper.sendLocalBroadcastIntent(context, intent);
    }

    /**
     * Does nothing when the flag is unchanged. Otherwise it persists the flag synchronously with
     * commit, then sends the specific moving or stopped action followed by the generic changed
     * action, in that order.
     */
    public void setVehicleStatus(Context context, boolean vehicleMoving) {
        if (this.vehicleMoving == vehicleMoving)
            return;

        this.vehicleMoving = vehicleMoving;
        preferences.edit().putBoolean(PREF_KEY_VEHICLE_MOVING, this.vehicleMoving).commit();

        MyBroadcastHelper.sendLocalBroadcastIntent(
                context, this.vehicleMoving ? STATUS_VEHICLE_MOVING : STATUS_VEHICLE_STOPPED);

        MyBroadcastHelper.sendLocalBroadcastIntent(context, STATUS_VEHICLE_STATUS_CHANGED);
    }

    public boolean getVehicleMoving() {
        return vehicleMoving;
    }

    /**
     * Unlike the moving flag, motion status is not persisted, so it starts as false after each
     * initSingleton.
     */
    public void setMotionStatus(Context context, boolean motionStatus) {
        if (this.motionStatus == motionStatus)
            return;

        this.motionStatus = motionStatus;
        MyBroadcastHelper.sendLocalBroadcastIntent(context, STATUS_MOTION_SENSOR_CHANGED);
    }

    public boolean getMotionStatus() {
        return motionStatus;
    }

    public void setPacketStorage(IPacketStorage packetsStorage) {
        storage = packetsStorage;
    }

    /**
     * reason is passed unchanged into the TrackingPacket.
     */
    public void generateNewRecord(Context context, int reason) {
        if (storage == null) {
            log.warn("Trying to generate a record but storage isn't initialized.");
            return;
        }

        // Updated only when storage exists, so while storage is missing getLastRecordGeneratedTS
        // keeps its old value.
        lastRecordGeneratedTS = System.currentTimeMillis();

        // Uses a separate currentTimeMillis call, so the packet time can differ slightly from
        // lastRecordGeneratedTS.
        GPSPacket gpsPacket = new GPSPacket(
                getLastLocation(), System.currentTimeMillis());

        // Reads the Server singleton, so Server.initSingleton must have run before any record is
        // generated, or getInstance throws.
        StatusPacket statusPacket = new StatusPacket(
                getVehicleMoving(), Server.getInstance().isServerConnected());

        CANBusPacket canBusPacket = new CANBusPacket(
                getHasOBD(), getRPM()
        );

        TrackingPacket newPacket = new TrackingPacket(
                reason, gpsPacket, statusPacket, canBusPacket);

        // The packet is stored before the GPS check, so a record is kept whether or not its GPS is
        // valid.
        storage.add(newPacket);

        // Testa se o GPS está funcionando ou não
        if (!newPacket.GPS.IsValid) {
            // Sends GPS_LOST_EVENT only on a transition. An invalid packet triggers it when there
            // is no previous packet or the previous one was valid. A valid packet whose Provider
            // is not 1 triggers it when there is no previous packet or the previous one was valid
            // from provider 1. For example, the sequence valid, invalid, invalid sends the event
            // once.
            if (lastPacket == null || lastPacket.GPS.IsValid)
                MyBroadcastHelper.sendLocalBroadcastIntent(context, GPS_LOST_EVENT);
        } else if (newPacket.GPS.Provider != 1) {
            // testa se a posição deixou de vir do fornecedor 1
            if (lastPacket == null || (lastPacket.GPS.IsValid && lastPacket.GPS.Provider == 1))
                MyBroadcastHelper.sendLocalBroadcastIntent(context, GPS_LOST_EVENT);
        }

        // Updated after the check so the next call compares against this packet.
        lastPacket = newPacket;
    }

    public long getLastRecordGeneratedTS() {
        return lastRecordGeneratedTS;
    }

    /**
     * Returns false both when no service was ever registered and when the registered one reports
     * that it is not running.
     */
    public boolean isTracking() {
        return tracking != null && tracking.isRunning();
    }

    /**
     * Keeps the service reference and broadcasts start or stop using the service itself as the
     * Context; srv must not be null, since isRunning is called on it.
     */
    public void updateTrackingStatus(TrackingService srv) {
        tracking = srv;
        MyBroadcastHelper.sendLocalBroadcastIntent(tracking,
                srv.isRunning() ? STATUS_START_TRACKING : STATUS_STOP_TRACKING);
    }

    /**
     * -1 tells missing storage apart from an empty queue, which returns 0.
     */
    public int getPendingRecords() {
        if (storage == null)
            return -1;

        return storage.size();
    }

    public OutputStreamWriter getAlternativeLogOutput() {
        return this.alternativeLogOutput;
    }

    /**
     * A new writer is flushed before it is stored; a flush error is printed and the writer is
     * still assigned.
     */
    public void setAlternativeLogOutput(OutputStreamWriter newAlternativeLogOutput) {
        if (newAlternativeLogOutput != null) {
            try {
                newAlternativeLogOutput.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.alternativeLogOutput = newAlternativeLogOutput;
    }

    /**
     * Plain flag toggled by setApplicationDown and setApplicationUp; it starts as true.
     */
    public boolean isApplicationUp() {
        return keepRunning;
    }

    public void setApplicationDown() {
        keepRunning = false;
    }

    public void setApplicationUp() {
        keepRunning = true;
    }
}
