/*
 * Combines a one-byte reason code with the GPS, status and CAN chunks, concatenated in that fixed
 * order. Each chunk's own decode returns the offset where the next chunk starts. The encoded size
 * therefore varies: 5 or 18 GPS bytes, 1 status byte and 1 or 3 CAN bytes, at most 23 bytes in
 * all. getPacket needs all three parts to be non-null.
 */
package com.rendavan.frotcomfree.definitions.client;

import com.rendavan.frotcomfree.storage.IPacket;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The concatenation of all packets
 */
public class TrackingPacket implements IPacket, Serializable {

    public static int REASON_PERIODIC = 0;
    public static int REASON_MS_EVENT = 1;

    public int Reason;
    public GPSPacket GPS;
    public StatusPacket Status;
    public CANBusPacket Can;

    public TrackingPacket() {
    }
    
    public TrackingPacket(int reason, GPSPacket gps, StatusPacket status, CANBusPacket can){
        Reason = reason;
        GPS = gps;
        Status = status;
        Can = can;
    }

    public TrackingPacket(byte[] packet) {

       decode(packet, 0);
    }

    /**
     * Decoding must follow the same order as getPacket. If the data ends after the status byte,
     * CANBusPacket.decode still returns cleanly and reports no OBD.
     */
    public int decode(byte[] packet, int offset) {

        // Masking reads the reason as 0–255 instead of a signed byte.
        Reason          = packet[offset] & 0xFF;
        offset += 1;

        GPS         	= new GPSPacket();
        offset          = GPS.decode(packet, offset);

        Status      	= new StatusPacket();
        offset          = Status.decode(packet, offset);
        
        Can             = new CANBusPacket();
        offset          = Can.decode(packet, offset);
        
        return offset;
    }

    @Override
    public byte[] getPacket() {

        // Fifty bytes is more than the 23-byte maximum, and the result is trimmed to the bytes
        // written.
        byte[] packet = new byte[50];
        int offset = 0;

        // Reason
        packet[offset] = (byte)(Reason & 0xFF);
        offset += 1;

        // GPS chunk
        byte[] gps = GPS.getPacket();
        System.arraycopy(gps, 0, packet, offset, gps.length);
        offset += gps.length;

        // Status
        byte[] status = Status.getPacket();
        System.arraycopy(status, 0, packet, offset, status.length);
        offset += status.length;

        // CAN data
        byte[] can = Can.getPacket();
        System.arraycopy(can, 0, packet, offset, can.length);
        offset += can.length;

        return Arrays.copyOf(packet, offset);
    }

    @Override
    public String toString() {
        // The CAN chunk is not included in this text.
        return String.format("[%s] GPS[%s] STATUS[%s]", Reason, GPS.toString(), Status.toString());
    }
}
