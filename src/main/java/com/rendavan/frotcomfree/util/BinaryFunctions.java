/*
 * Writes and reads 32-bit ints and 16-bit shorts at an offset in a byte array, least significant
 * byte first. For example, insertInt(buf, 0, 0x01020304) stores 04 03 02 01.
 */
package com.rendavan.frotcomfree.util;

public class BinaryFunctions
	{
	public static void insertInt(byte[] buffer, int pos, int value)
		{
		buffer[pos] = (byte)(value & 0xFF);
		buffer[pos + 1] = (byte)((value >> 8) & 0xFF);
		buffer[pos + 2] = (byte)((value >> 16) & 0xFF);
		buffer[pos + 3] = (byte)((value >> 24) & 0xFF);
		}
	
	public static int getInt(byte[] buffer, int pos)
		{
		return buffer[pos] & 0xFF | (buffer[pos + 1] & 0xFF) << 8 | 
						(buffer[pos + 2] & 0xFF) << 16 | (buffer[pos + 3] & 0xFF) << 24;
    }
	
	public static void insertShort(byte[] buffer, int pos, short value)
		{
		buffer[pos] = (byte)(value & 0xFF);
		buffer[pos + 1] = (byte)((value >> 8) & 0xFF);
		}
	
	public static short getShort(byte[] buffer, int pos)
		{
		// The two bytes are masked and then cast, so FF 7F reads as 0x7FFF, and FF FF becomes -1
		// after the cast to short.
		return (short)( (buffer[pos] & 0xFF | (buffer[pos + 1] & 0xFF)<<8) & 0xFFFF);
    }
	}
