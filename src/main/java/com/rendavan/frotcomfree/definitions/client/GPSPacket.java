/*
 * Converts a position fix to and from a compact binary chunk of either 5 or 18 bytes. A fix built
 * from an Android Location is checked by Validations, and a failed check turns it into the short
 * invalid form. That form holds only a timestamp and the accuracy marker 255. decode reads the
 * same layout from any offset and returns where the chunk ends, so an enclosing packet can read
 * the fields that follow it.
 */
package com.rendavan.frotcomfree.definitions.client;

import android.location.Location;

import com.rendavan.frotcomfree.storage.IPacket;
import com.rendavan.frotcomfree.util.BinaryFunctions;
import com.rendavan.frotcomfree.util.Validations;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class GPSPacket implements IPacket, Serializable {

    public long GPSTimestamp;
    public boolean IsValid;
    public double Accuracy, Latitude, Longitude, Speed, Heading;
    /**
     * Accuracy value reserved as the on-wire marker for a position without coordinates.
     */
    public static int ACCURACY_INVALID_POSITION = 255;

    public static String[] PROVIDERS = new String[] { "gps", "network", "passive" };
    public int Provider;

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public GPSPacket() {

        IsValid = false;
        Accuracy = ACCURACY_INVALID_POSITION;
    }

    public GPSPacket(Location loc, long time) {
        IsValid = false;
        Accuracy = ACCURACY_INVALID_POSITION;

        // Validate the location
        if (Validations.isValidLocation(loc, time)) {
            IsValid = true;
            Accuracy = loc.getAccuracy();
            GPSTimestamp = loc.getTime();
        } else {
            Accuracy = ACCURACY_INVALID_POSITION;
            GPSTimestamp = time;
        }
        // Provider is the 1-based index into PROVIDERS, for example "network" gives 2, or -1 when
        // the name matches none of them.
        Provider = -1;
        if (loc != null) {
            for (int i=0; i<PROVIDERS.length; ++i)
                if (loc.getProvider().equals(PROVIDERS[i])) {
                    Provider = i + 1;
                    break;
                }
            Latitude = loc.getLatitude();
            Longitude = loc.getLongitude();
            // Location speed is in m/s, so 10 m/s becomes 36 km/h.
            Speed = loc.getSpeed() * 3.6; // get speed and convert them to Km/h
            Heading = loc.getBearing();
        }
    }

    public GPSPacket(byte[] packet) {
        IsValid = false;
        Accuracy = ACCURACY_INVALID_POSITION;

        decode(packet, 0);
    }

    public int decode(byte[] packet, int offset) {

        // The timestamp travels as unsigned 32-bit seconds. Masking keeps values above 2^31
        // positive, and multiplying by 1000 restores milliseconds.
        GPSTimestamp = (BinaryFunctions.getInt(packet, offset) & 0xFFFFFFFFL)*1000;
        offset += 4;

        Accuracy = packet[offset] & 0xFF;
        offset++;

        // Only a non-marker accuracy is followed by the provider byte and the four scaled
        // coordinate and motion fields.
        if (Accuracy != ACCURACY_INVALID_POSITION) {
            Provider = packet[offset];
            offset++;

            // Coordinates are fixed-point with five decimals, so 3872000 decodes to 38.72 degrees.
            Latitude = BinaryFunctions.getInt(packet, offset) / 100000.0;
            offset += 4;

            Longitude = BinaryFunctions.getInt(packet, offset) / 100000.0;
            offset += 4;

            Speed = BinaryFunctions.getShort(packet, offset) / 10.0;
            offset += 2;

            Heading = BinaryFunctions.getShort(packet, offset) / 10.0;
            offset += 2;
        }

        return offset;
    }

    @Override
    public byte[] getPacket() {
        final int packetSize = 50;
        byte[] packet = new byte[packetSize];
        int offset = 0;

        // Division happens before masking, so milliseconds are truncated to whole seconds; 1500 ms
        // is sent as 1.
        BinaryFunctions.insertInt(packet, offset, (int) (GPSTimestamp / 1000 & 0xFFFFFFFFL));
        offset += 4;

        // Valid accuracies above 250 are clamped to 0xFA below, so a real fix can never be read
        // back as the 255 marker.
        if (Accuracy == ACCURACY_INVALID_POSITION) {
            packet[offset] = (byte)(ACCURACY_INVALID_POSITION & 0xFF);

            // Invalid position: only timestamp and accuracy are sent
            return Arrays.copyOf(packet, offset+1);
        }

        // Clamp accuracy above 250
        if(Accuracy > 250.0)
            packet[offset] = (byte)0xFA;
        else
            packet[offset] = (byte)((int)Accuracy & 0xFF);

        offset++;

        // A Provider of -1 is sent as byte 0xFF and is read back as -1, because decode does not
        // mask the signed byte.
        packet[offset] = (byte)Provider;
        offset++;
            
        BinaryFunctions.insertInt(packet, offset, (int)(Latitude * 100000.0));
        offset += 4;
        
        BinaryFunctions.insertInt(packet, offset, (int)(Longitude * 100000.0));
        offset += 4;
        
        // Speed and heading are sent in tenths, so 50.3 km/h becomes 503 and 359.9 degrees becomes
        // 3599.
        BinaryFunctions.insertShort(packet, offset, (short)(Speed * 10));
        offset += 2;
        
        BinaryFunctions.insertShort(packet, offset, (short)(Heading * 10));
        offset += 2;

        // The 50-byte buffer is trimmed to the 18 bytes actually written.
        return Arrays.copyOf(packet, offset);
    }

    @Override
    public String toString() {
        return String.format("%s: %f; %f; %f; %f (prov=%d; acc=%f)", sdf.format(new Date(GPSTimestamp)),
                Latitude, Longitude, Heading, Speed, Provider, Accuracy);
    }
}
