/*
 * Encodes and decodes an optional engine-data chunk: the byte 0x56 followed by a two-byte RPM
 * value when OBD data exists, otherwise the single byte 0x49. decode starts at a caller's offset
 * and returns the next one, so it can be chained inside a larger packet.
 */
package com.rendavan.frotcomfree.definitions.client;

import com.rendavan.frotcomfree.storage.IPacket;
import com.rendavan.frotcomfree.util.BinaryFunctions;

import java.io.Serializable;

public class CANBusPacket implements IPacket, Serializable {

    public boolean hasOBD;
    public short RPM;

    public CANBusPacket() {

    }

    public CANBusPacket(boolean _hasOBD, short _RPM){
        hasOBD = _hasOBD;
        RPM = _RPM;
    }

    /**
     * Returning early when the offset is already at the end lets a packet with no CAN byte decode
     * as no OBD, leaving RPM untouched.
     */
    public int decode(byte[] packet, int offset) {
        if(offset == packet.length)
            return offset;

        // Any byte other than 0x56 counts as no OBD, and then no RPM bytes are read.
        hasOBD = packet[offset] == 0x56;
        offset++;

        if(hasOBD){
            RPM = BinaryFunctions.getShort(packet, offset);
            offset += 2;
        }

        return offset;
    }

    @Override
    public byte[] getPacket() {
        final int packetSize = 1 + 2;
        byte[] packet = new byte[packetSize];

        if(hasOBD){
            packet[0] = 0x56; // 'V'
            BinaryFunctions.insertShort(packet, 1, RPM);
            return packet;
        }
        else{
            return new byte[] { 0x49 };// 'I'
        }
    }
}
