package com.rendavan.frotcomfree.util;

import android.location.Location;
import android.location.LocationManager;
import android.util.Patterns;

import com.rendavan.frotcomfree.activities.ChangePasswordActivity;
import com.rendavan.frotcomfree.statics.Configuration;

/**
 * Checks shared by the screens, the packets and the tracking components.
 */
public class Validations {

    /**
     * A fix is valid when it exists and is not older than LOCATION_GPS_PROVIDER_MAXIMUM_DELAY_MS
     * for the GPS provider, or LOCATION_MAXIMUM_DELAY_MS for the other providers, at now.
     */
    public static boolean isValidLocation(Location location, long now) {
        if (location == null)
            return false;

        long maximumDelay = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ?
                Configuration.getInstance().LOCATION_GPS_PROVIDER_MAXIMUM_DELAY_MS :
                Configuration.getInstance().LOCATION_MAXIMUM_DELAY_MS;

        return now - location.getTime() <= maximumDelay;
    }

    /**
     * Moving when the speed, in km/h as GPSPacket converts it, is above VEHICLE_STOPPED_MAXIMUM_SPEED.
     */
    public static boolean isLocationMoving(Location location) {
        return location.getSpeed() * 3.6 > Configuration.getInstance().VEHICLE_STOPPED_MAXIMUM_SPEED;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        return ChangePasswordActivity.isValidPassword(password);
    }

    /**
     * The packets are ';'-separated, so a name must not hold one.
     */
    public static boolean isValidName(String name) {
        return name != null && !name.contains(";");
    }
}
