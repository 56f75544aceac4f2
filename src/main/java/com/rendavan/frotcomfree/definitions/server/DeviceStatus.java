/*
 * Holds one flag saying whether the e-mail is validated and converts it to and from a one-byte
 * packet, where byte 1 means true and any other value false.
 */
package com.rendavan.frotcomfree.definitions.server;

import com.rendavan.frotcomfree.storage.IPacket;

public class DeviceStatus implements IPacket {
    public boolean IsEmailValidated;

    public DeviceStatus(boolean IsEmailValidated) {
        this.IsEmailValidated = IsEmailValidated;
    }

    public DeviceStatus(byte[] packet) {
        // Only the first byte is read, so extra bytes are ignored and an empty array throws
        // ArrayIndexOutOfBoundsException.
        this.IsEmailValidated = packet[0] == 1;
    }

    @Override
    public byte[] getPacket() {
        return new byte[]{
                (byte) (this.IsEmailValidated ? 1 : 0),
        };
    }

    @Override
    public String toString() {
        return String.format("DeviceStatus { IsEmailValidated = %b }", this.IsEmailValidated);
    }
}
