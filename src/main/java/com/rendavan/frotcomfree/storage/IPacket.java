/*
 * Gives access to a packet's bytes, which the storage writes to file.
 */
package com.rendavan.frotcomfree.storage;

public interface IPacket
	{
	public byte[] getPacket();
	}
