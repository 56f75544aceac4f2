/*
 * Feeds location fixes from the GPS and network providers into the shared Device singleton,
 * dropping fixes that are invalid, no better than a recent one, or non-GPS while a valid GPS fix
 * is stored. start() requests updates and registers for vehicle-status broadcasts. Provider
 * callbacks, the last-known fixes read in start(), and each run() of this TimerTask all pass
 * through onLocationChanged. In power saving mode GPS starts off: a vehicle-status broadcast turns
 * it on, and onLocationChanged turns it off again once a valid GPS fix arrives or the timeout
 * since that broadcast passes. isGPSEnabled and lastVehicleChangeTS are shared by the two
 * synchronized methods.
 */
package com.rendavan.frotcomfree.services.tracking_components;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.rendavan.frotcomfree.services.TrackingService;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.util.LogHelper;
import com.rendavan.frotcomfree.util.MyBroadcastProcessor;
import com.rendavan.frotcomfree.util.MyBroadcastReceiver;
import com.rendavan.frotcomfree.util.Validations;

import java.text.SimpleDateFormat;
import java.util.TimerTask;

public class MyLocationListener extends TimerTask implements LocationListener, MyBroadcastProcessor {

    private LocationManager locationManager;
    /**
     * Guards processBroadcast against requesting GPS twice, and layer 2 of onLocationChanged only
     * runs while this is true.
     */
    private boolean isGPSEnabled = false; // Indicates if GPS updates are requested
    private LogHelper log;
    private Device device;
    private Context context;
    private MyBroadcastReceiver receiver;
    /**
     * Set only by processBroadcast; while it is zero, the elapsed time checked against
     * POWER_SAVING_MODE_TIMEOUT_MS is the whole epoch time, so that check passes at once.
     */
    private long lastVehicleChangeTS = 0;

    public MyLocationListener(Context context) {
        this.context = context;
        this.log = new LogHelper(this.getClass());
        this.device = Device.getInstance();
    }

    /**
     * Returns false and requests nothing unless both fine and coarse permissions are granted;
     * receiver then stays null.
     */
    public boolean start() {
        log.info("Started");
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Get GPS location as soon as possible
            if (!Configuration.getInstance().POWER_SAVING_MODE) {
                // A minimum distance of 0 means updates are limited only by the time interval.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Configuration.getInstance().LOCATION_UPDATE_INTERVAL_MS, 0, this);
                isGPSEnabled = true;
            }

            // Try getting location through network
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Configuration.getInstance().LOCATION_UPDATE_INTERVAL_MS, 0, this);

            // Send last known location before anything else
            onLocationChanged(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            // The GPS fix goes first, so that once it is stored as a valid fix, layer 1 rejects
            // the network fix that follows; null fixes are dropped inside onLocationChanged.
            onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

            // Receive VehicleChange events
            receiver = new MyBroadcastReceiver(context, this);
            receiver.registerBroadcastReceiver(Device.STATUS_VEHICLE_STATUS_CHANGED);
            return true;
        }
        return false;
    }

    /**
     * Updates are removed if either permission is granted, while start() needs both to request
     * them.
     */
    public void stop() {
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
            (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.removeUpdates(this);
        }
        receiver.unregisterBroadcastReceiver();
        // Cancelling the TimerTask stops any further scheduled run() calls.
        this.cancel();
        log.info("Stopped");
    }

    @Override
    public synchronized void processBroadcast(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        // GPS is requested at most once per enable cycle; only layer 2 of onLocationChanged clears
        // this flag.
        if (isGPSEnabled) //Already enabled
            return;

        if (intent.getAction().equals(Device.STATUS_VEHICLE_STATUS_CHANGED) && Configuration.getInstance().POWER_SAVING_MODE) {
            log.debug("Enable GPS because vehicle status has changed in power saving mode.");
            // Starts the POWER_SAVING_MODE_TIMEOUT_MS window that layer 2 uses to give up waiting
            // for a valid GPS fix.
            lastVehicleChangeTS = System.currentTimeMillis();

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Get GPS location as soon as possible
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Configuration.getInstance().LOCATION_UPDATE_INTERVAL_MS, 0, this);
                isGPSEnabled = true;
            }
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        if (location == null)
            return;

        // One timestamp for all validity checks in this call, so each check judges the fixes
        // against the same moment.
        long currentTS = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        log.debug("New location! %s, %s, %f", location.getProvider(), sdf.format(location.getTime()), location.getAccuracy());

        Location lastLocation = device.getLastLocation();

        // Layer 1 - Ignore invalid locations, non-GPS locations after a valid GPS one, or too recent ones
        if (lastLocation != null) {
            // An invalid new fix is rejected only while the stored fix is still valid; if the
            // stored fix has gone invalid, this check lets any fix through.
            if (Validations.isValidLocation(lastLocation, currentTS) && !Validations.isValidLocation(location, currentTS)) {
                log.debug("New location ignored because it is invalid.");
                return;
            }
            // Network fixes are accepted again once the stored GPS fix is no longer valid at
            // currentTS.
            if ((lastLocation.getProvider().equals(LocationManager.GPS_PROVIDER) && !location.getProvider().equals(LocationManager.GPS_PROVIDER)) &&
                (Validations.isValidLocation(lastLocation, currentTS))) {
                log.debug("New location ignored because it's not from GPS provider.");
                return;
            }
            // Accuracy is a radius, so smaller is better. With a minimum delay of 3000: previous
            // fix at 10000 ms with 20 m, new fix at 12000 ms with 25 m gives 2000 < 3000 and 25 >=
            // 20, so it is dropped; the same fix with 15 m is kept.
            if (location.getTime() - lastLocation.getTime() < Configuration.getInstance().LOCATION_MINIMUM_DELAY_MS &&
                location.getAccuracy() >= lastLocation.getAccuracy()) {
                log.debug("New location ignored because the previous location is too recent.");
                return;
            }
        }

        // Set device last location
        device.setLastLocation(context, location);

        // Layer 2 - Power saving mode
        if (Configuration.getInstance().POWER_SAVING_MODE && isGPSEnabled) {
            // Only acts while GPS updates are on, so outside power saving mode GPS is never
            // removed here.
            boolean disableGPS;
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER) && Validations.isValidLocation(location, currentTS)) {
                log.debug("Disable GPS because it is in power saving mode and a valid GPS position was got.");
                disableGPS = true;
            } else { //Don't have a valid GPS position
                // With a timeout of 60000, a broadcast at time T and a network fix at T+70000,
                // 70000 > 60000 so GPS is turned off without a valid GPS fix.
                if (System.currentTimeMillis() - lastVehicleChangeTS > Configuration.getInstance().POWER_SAVING_MODE_TIMEOUT_MS) {
                    log.debug("Disable GPS because it is in power saving mode and no valid GPS position was got.");
                    disableGPS = true;
                } else
                    disableGPS = false;
            }
            if (disableGPS &&
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // removeUpdates drops every provider registered for this listener, which is why
                // the network provider is requested again right after.
                locationManager.removeUpdates(this);
                isGPSEnabled = false;

                // Starts listening again for network location
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Configuration.getInstance().LOCATION_UPDATE_INTERVAL_MS, 0, this);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        log.debug("onStatusChanged: %s - %d", s, i);
    }

    @Override
    public void onProviderEnabled(String s) {
        log.debug("onProviderEnabled: " + s);
    }

    @Override
    public void onProviderDisabled(String s) {
        log.debug("onProviderDisabled: " + s);
        // Losing only the network provider is logged, but losing GPS stops the whole
        // TrackingService.
        if (s.equals(LocationManager.GPS_PROVIDER)) {
            context.stopService(new Intent(context, TrackingService.class));
        }
    }

    @Override
    public void run() {
        // Once tracking or the application is down, the task cancels itself instead of polling.
        if (device.isTracking() && device.isApplicationUp()) {
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                // Process the last known GPS location
                onLocationChanged(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));

                // Process the last known network location
                onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            } else {
                log.warn("MyLocationListener doesn't have enough permissions to get location.");
                context.stopService(new Intent(context, TrackingService.class));
            }
        } else this.cancel();
    }
}
