/*
 * Checks, with no server, the rules the tracking code relies on. These cover TrackingPacket's byte
 * layout and decoding, the ';'-separated account packets, FileTrackingStorage's persistence and
 * removal of old records, Device's GPS-lost broadcast, and the Validations checks. fix() builds a
 * location at fixed coordinates whose age in ms and speed in m/s are given. record() wraps a fix
 * in a TrackingPacket with moving status and 2500 RPM.
 */
package com.rendavan.frotcomfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.rendavan.frotcomfree.definitions.client.CANBusPacket;
import com.rendavan.frotcomfree.definitions.client.GPSPacket;
import com.rendavan.frotcomfree.definitions.client.LoginPacket;
import com.rendavan.frotcomfree.definitions.client.SignupPacket;
import com.rendavan.frotcomfree.definitions.client.StatusPacket;
import com.rendavan.frotcomfree.definitions.client.TrackingPacket;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.storage.FileTrackingStorage;
import com.rendavan.frotcomfree.util.Validations;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the tracking jobs rest on: packet layouts, the record store, the checks. */
public class RulesTest extends AppTestCase {

    private static Location fix(String provider, long age, float speed) {
        Location location = new Location(provider);
        location.setLatitude(-33.86785);
        location.setLongitude(151.20732);
        location.setAccuracy(300);
        location.setSpeed(speed);
        location.setBearing(270.5f);
        // The age is subtracted from the current time, so an age of 0 gives a fix that is fresh
        // now.
        location.setTime(System.currentTimeMillis() - age);
        return location;
    }

    /**
     * A null location is allowed; the storage test uses it to make a record without a position.
     */
    private static TrackingPacket record(Location location, boolean hasOBD) {
        return new TrackingPacket(TrackingPacket.REASON_MS_EVENT, new GPSPacket(location, System.currentTimeMillis()),
                new StatusPacket(true, false), new CANBusPacket(hasOBD, (short) 2500));
    }

    @Test
    public void trackingPacketsRoundTripInTheirByteLayout() {
        TrackingPacket valid = record(fix(LocationManager.GPS_PROVIDER, 0, 10), true);
        byte[] bytes = valid.getPacket();
        // Reason, 18 GPS bytes, status, 'V' and RPM.
        assertEquals(23, bytes.length);
        // The status byte is 0x02 for moving and not connected, as StatusPacket(true, false) sets.
        assertEquals(0x02, bytes[19]);
        assertEquals(0x56, bytes[20]);

        TrackingPacket decoded = new TrackingPacket(bytes);
        assertEquals(TrackingPacket.REASON_MS_EVENT, decoded.Reason);
        assertEquals(-33.86785, decoded.GPS.Latitude, 0.00001);
        assertEquals(151.20732, decoded.GPS.Longitude, 0.00001);
        // The fix's 10 m/s comes back as 36 km/h, that is 10 × 3.6.
        assertEquals(36.0, decoded.GPS.Speed, 0.1);
        assertEquals(270.5, decoded.GPS.Heading, 0.1);
        // The accuracy set as 300 decodes as 250, so the layout does not keep the value unchanged.
        assertEquals(250, decoded.GPS.Accuracy, 0);
        assertEquals(1, decoded.GPS.Provider);
        // Only whole seconds survive the encoding, so the expected time is cut to seconds.
        assertEquals(valid.GPS.GPSTimestamp / 1000 * 1000, decoded.GPS.GPSTimestamp);
        assertTrue(decoded.Status.IsMoving);
        assertFalse(decoded.Status.IsConnected);
        assertTrue(decoded.Can.hasOBD);
        assertEquals(2500, decoded.Can.RPM);

        // Without a valid fix only the time and the 255 marker; without OBD only 'I'.
        byte[] invalid = record(fix(LocationManager.NETWORK_PROVIDER, 3600000, 0), false).getPacket();
        assertEquals(8, invalid.length);
        TrackingPacket decodedInvalid = new TrackingPacket(invalid);
        assertEquals(GPSPacket.ACCURACY_INVALID_POSITION, decodedInvalid.GPS.Accuracy, 0);
        assertFalse(decodedInvalid.Can.hasOBD);
        // Re-encoding the decoded short form gives the same bytes back.
        assertArrayEquals(invalid, decodedInvalid.getPacket());
    }

    @Test
    public void accountPacketsAreSemicolonSeparatedText() {
        LoginPacket login = new LoginPacket(IMEI, EMAIL, PASSWORD, app);
        // Fields are joined by ';' in the order IMEI, email, password.
        assertEquals(IMEI + ";" + EMAIL + ";" + PASSWORD, new String(login.getPacket(), StandardCharsets.UTF_8));
        assertEquals(EMAIL, new LoginPacket(login.getPacket()).Username);

        SignupPacket signup = new SignupPacket(IMEI, EMAIL, PASSWORD, "Ann", "Lee", "Fleet", "PT", "Europe/Lisbon", "pt-PT", app);
        SignupPacket decoded = new SignupPacket(signup.getPacket());
        assertEquals("PT", decoded.CountryCode);
        assertEquals("pt-PT", decoded.Language);
        // Trailing empty fields keep the defaults.
        assertEquals("en-us", new SignupPacket("1;a@b.example;secret12;;;;PT;;".getBytes(StandardCharsets.UTF_8)).Language);
    }

    @Test
    public void storageKeepsRecordsAcrossARestartAndDropsOldOnes() {
        // The record is stored and the storage destroyed, and a new instance then reads it back,
        // which checks that records survive a restart.
        FileTrackingStorage storage = new FileTrackingStorage(app);
        storage.init();
        TrackingPacket packet = record(fix(LocationManager.GPS_PROVIDER, 0, 10), true);
        storage.add(packet);
        storage.destroy();

        FileTrackingStorage reloaded = new FileTrackingStorage(app);
        reloaded.init();
        assertEquals(1, reloaded.size());
        assertArrayEquals(packet.getPacket(), reloaded.peek().getPacket());

        // A record older than STORAGE_MAX_HOURS goes when the next one is added.
        reloaded.remove(reloaded.peek());
        TrackingPacket old = record(null, false);
        old.GPS.GPSTimestamp = System.currentTimeMillis() - 2 * 3600000L;
        // Added with the default age limit, the two-hour-old record is kept.
        reloaded.add(old);
        assertEquals(1, reloaded.size());
        // Lowering the limit to 1 hour makes the next add drop the two-hour-old record and keep
        // only the new one.
        Configuration.getInstance().STORAGE_MAX_HOURS = 1;
        reloaded.add(packet);
        assertEquals(1, reloaded.size());
        assertEquals(packet, reloaded.peek());
    }

    @Test
    public void theGpsLostEventIsRaisedWhenAFixIsLost() {
        AtomicInteger events = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.incrementAndGet();
            }
        }, new IntentFilter(Device.GPS_LOST_EVENT));
        FileTrackingStorage storage = new FileTrackingStorage(app);
        storage.init();
        Device device = Device.getInstance();
        device.setPacketStorage(storage);

        // With no last location, two records in a row raise only one event, so the event marks the
        // loss rather than repeating.
        device.generateNewRecord(app, TrackingPacket.REASON_PERIODIC);
        device.generateNewRecord(app, TrackingPacket.REASON_PERIODIC);
        idle();
        assertEquals(1, events.get());

        device.setLastLocation(app, fix(LocationManager.GPS_PROVIDER, 0, 0));
        device.generateNewRecord(app, TrackingPacket.REASON_PERIODIC);
        // A fresh fix from the network provider after a GPS one still counts as a lost fix and
        // raises the second event. Each of the four records is stored.
        device.setLastLocation(app, fix(LocationManager.NETWORK_PROVIDER, 0, 0));
        device.generateNewRecord(app, TrackingPacket.REASON_PERIODIC);
        idle();
        assertEquals(2, events.get());
        assertEquals(4, storage.size());
    }

    @Test
    public void validations() {
        // With these limits, GPS fixes aged 20 s and 40 s fall either side of 30 s, and network
        // fixes aged 40 s and 70 s fall either side of 60 s.
        Configuration.getInstance().LOCATION_GPS_PROVIDER_MAXIMUM_DELAY_MS = 30000;
        Configuration.getInstance().LOCATION_MAXIMUM_DELAY_MS = 60000;
        long now = System.currentTimeMillis();
        assertFalse(Validations.isValidLocation(null, now));
        assertTrue(Validations.isValidLocation(fix(LocationManager.GPS_PROVIDER, 20000, 0), now));
        assertFalse(Validations.isValidLocation(fix(LocationManager.GPS_PROVIDER, 40000, 0), now));
        assertTrue(Validations.isValidLocation(fix(LocationManager.NETWORK_PROVIDER, 40000, 0), now));
        assertFalse(Validations.isValidLocation(fix(LocationManager.NETWORK_PROVIDER, 70000, 0), now));

        // VEHICLE_STOPPED_MAXIMUM_SPEED is 5 km/h: 1.3 m/s is 4.68 km/h, 1.5 m/s is 5.4 km/h.
        assertFalse(Validations.isLocationMoving(fix(LocationManager.GPS_PROVIDER, 0, 1.3f)));
        assertTrue(Validations.isLocationMoving(fix(LocationManager.GPS_PROVIDER, 0, 1.5f)));

        assertTrue(Validations.isValidEmail(EMAIL));
        assertFalse(Validations.isValidEmail("driver@"));
        assertTrue(Validations.isValidPassword("abc1234"));
        // Passwords are checked through ChangePasswordActivity's rule. The test expects "abc123"
        // to be refused while "abc1234" passes, and it expects a ';' to be refused.
        assertFalse(Validations.isValidPassword("abc123"));
        assertFalse(Validations.isValidPassword("abc;1234"));
        assertTrue(Validations.isValidName("Ann Lee"));
        assertFalse(Validations.isValidName("Ann;Lee"));
    }
}
