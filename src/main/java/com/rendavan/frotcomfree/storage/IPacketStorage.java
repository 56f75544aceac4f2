/*
 * Lifecycle and queue operations of a packet store; FileTrackingStorage implements this interface.
 */
package com.rendavan.frotcomfree.storage;

public interface IPacketStorage 
	{
	public void init();
	
	public void destroy();
	
	public boolean add (IPacket packet);
	
	public boolean remove(IPacket packet);
	
	public boolean hasData();
	
	public IPacket peek();
	
	public int size();
	}
