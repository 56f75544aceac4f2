/*
 * Packs two flags into one byte: bit 0 is connection, bit 1 is movement. decode reads one byte at
 * a caller's offset and returns offset+1, so the byte can sit inside a larger packet.
 */
package com.rendavan.frotcomfree.definitions.client;

import com.rendavan.frotcomfree.storage.IPacket;

import java.io.Serializable;

public class StatusPacket implements IPacket, Serializable {

    public boolean IsConnected;
    public boolean IsMoving;

    public StatusPacket() {
    }

    /**
     * The arguments come in the order (moving, connected), the reverse of the field order.
     */
    public StatusPacket(boolean isMoving, boolean isConnected) {
        IsConnected = isConnected;
        IsMoving = isMoving;
    }

    public StatusPacket(byte[] packet) {

        decode(packet, 0);
    }

    public int decode(byte[] packet, int offset) {

        // Higher bits are ignored, so 0x07 decodes the same as 0x03.
        IsConnected         = (packet[offset] & 0x1) != 0;      // 1st bit
        IsMoving            = (packet[offset] & (1 << 1)) != 0; // 2nd bit

        return offset+1;
    }

    @Override
    public byte[] getPacket() {

        byte[] packet = new byte[1];
        packet[0] = 0x00;

        if(IsConnected)
            packet[0] |= 0x1;           // 1st bit 0x1 = 1
        // Connected and moving together give 0x03, and moving alone gives 0x02.
        if(IsMoving)
            packet[0] |= (1 << 1);      // 2nd bit

        return packet;
    }

    @Override
    public String toString() {
        return String.format("Conn:%b; MS:%b", IsConnected, IsMoving);
    }
}
