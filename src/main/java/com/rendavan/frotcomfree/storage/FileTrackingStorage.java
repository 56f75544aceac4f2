/*
 * Keeps tracking packets in an in-memory queue and mirrors that queue into a private app file so
 * packets survive a restart. init must run first: it builds the queue and reloads any saved file,
 * and until then add and remove log a warning and return false, while peek and size read the queue
 * directly. add appends a packet, drops packets at the head that are too old and then rewrites the
 * whole file. destroy writes the file once more. A test method runs add, destroy and init and then
 * compares the reloaded bytes with the original.
 */
package com.rendavan.frotcomfree.storage;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.rendavan.frotcomfree.definitions.client.CANBusPacket;
import com.rendavan.frotcomfree.definitions.client.GPSPacket;
import com.rendavan.frotcomfree.definitions.client.StatusPacket;
import com.rendavan.frotcomfree.definitions.client.TrackingPacket;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.util.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class FileTrackingStorage implements IPacketStorage
	{
	private LogHelper log = new LogHelper(getClass());
	
	/**
	 * Oldest first, since packets are only appended at the tail; null until init.
	 */
	private LinkedBlockingQueue<TrackingPacket> queue;
	
	private Context context;
	
	public FileTrackingStorage(Context context)
		{
		this.context = context;
		}

	@Override
	public void init()
		{
		this.queue = new LinkedBlockingQueue<TrackingPacket>();
		loadBackup();
		}

	@Override
	public void destroy()
		{
		saveBackup();
		}

	@Override
	public boolean add(IPacket packet)
		{
		if (!(packet instanceof TrackingPacket))
			{
			log.warn("Trying to add an IPacket not TrackingPacket to a FileTrackingStorage.");
			return false;	
			}	
		
		TrackingPacket tp = (TrackingPacket)packet;
		
		if (queue == null)
			{
			log.warn("Trying to add but the Queue isn't initialized.");
			return false;
			}
		
		synchronized (queue)
			{
			queue.add(tp);
			
			TrackingPacket removePacket;
			while ((removePacket = queue.peek()) != null)
				{
				// Only the head is checked, and the loop stops at the first recent packet. For
				// example, with STORAGE_MAX_HOURS 24 the limit is 24*60*60*1000 = 86,400,000 ms,
				// so a head packet whose GPS time is 25 hours old is dropped and the check moves
				// on to the next one.
				if ((System.currentTimeMillis() - queue.peek().GPS.GPSTimestamp) < Configuration.getInstance().STORAGE_MAX_HOURS * 60 * 60 * 1000)
					break;
				
				queue.remove(removePacket);
				}
			}
		
		// Every add rewrites the full file; remove does not save, so a removed packet stays in the
		// file until the next add or destroy.
		saveBackup();
		log.debug("Packet stored: %s", tp.toString());
		
		return true;
		}

	@Override
	public boolean remove(IPacket packet)
		{
		if (!(packet instanceof TrackingPacket))
			{
			log.warn("Trying to remove an IPacket not TrackingPacket to a FileTrackingStorage.");
			return false;	
			}	
		
		TrackingPacket tp = (TrackingPacket)packet;
		
		if (queue == null)
			{
			log.warn("Trying to remove but the Queue isn't initialized.");
			return false;
			}
		
		synchronized (queue)
			{
			// Removes one equal element if present; true is returned whether or not a match was
			// found.
			queue.remove(tp);
			return true;
			}
		}

	@Override
	public boolean hasData()
		{
		return (queue != null) && (queue.size() > 0);
		}

	@Override
	public IPacket peek()
		{
		return queue.peek();
		}
	
	private void loadBackup()
		{
		log.info("Loading backup records...");
		
		synchronized (queue)
			{
			// Get file
			InputStream fis;
			try
				{
				fis = context.openFileInput(Configuration.getInstance().STORAGE_BACKUP_FILE_NAME);
				}
			catch (FileNotFoundException e)
				{
				log.info("No backup file to load.");
				return; // Not exists backup file
				}
			
			try
				{
				int bytesRead = 0;
				ArrayList<TrackingPacket> tplist = new ArrayList<TrackingPacket>(); 
				
				// The buffer is sized from available() and filled by one read; records sit back to
				// back with no separators.
				int bytesToRead = fis.available();
				byte[] buffer = new byte[bytesToRead];
				fis.read(buffer);
				fis.close();
				
				// Decode all records in file and add it to tracking list
				while (bytesRead < bytesToRead)
					{
					TrackingPacket tp = new TrackingPacket();
					// decode returns the offset just past the record it read, which is where the
					// next record starts.
					bytesRead = tp.decode(buffer, bytesRead);
					tplist.add(tp);
					}
			
				// Add to queue loaded packets
				queue.addAll(tplist);
				}
			catch (Exception e)
				{
				log.error("Error trying to loadBackup: " + e.getMessage());
				// On any decode or read error nothing is added, because addAll runs only after the
				// loop, and the file is kept.
				return;
				}
			
			// The objects was loaded then remove backup file
			File f = new File(context.getFilesDir(), Configuration.getInstance().STORAGE_BACKUP_FILE_NAME);
			// The file is deleted once its packets are in the queue; the next saveBackup writes
			// them back.
			f.delete();
			}

		log.info("%d backup records loaded.", queue.size());
		}
	
	private void saveBackup()
		{
		if (queue == null)
			{
			log.warn("Trying to saveBackup but the Queue isn't initialized.");
			return;
			}
		
		log.info("Saving %d backup records...", queue.size());
		
		try
			{
			File f = new File(context.getFilesDir(), Configuration.getInstance().STORAGE_BACKUP_FILE_NAME);
			// The old file is deleted and recreated, then opened private, so it holds only the
			// current queue.
			f.delete();
			f.createNewFile();
			OutputStream os = context.openFileOutput(Configuration.getInstance().STORAGE_BACKUP_FILE_NAME, Context.MODE_PRIVATE);
			
			synchronized (queue)
				{
				// Write packet record by record
				for (TrackingPacket packet: queue)
					{
					// Raw packet bytes are concatenated, and loadBackup relies on
					// TrackingPacket.decode to find each record boundary.
					os.write(packet.getPacket());
					}
				}
			
			os.close();
			}
		catch (Exception e)
			{
			log.error("Error trying to saveBackup: " + e.getMessage());
			return;
			}
		
		log.info("%d backup packet saved.", queue.size());
		}

	@Override
	public int size()
		{
		return queue.size();
		}
	
	@Test
	public void testFileTrackingStorage()
		{
		log.debug("Running testFileTrackingStorage...");
		
		// Initialize
		this.init();
		
		// Create Mock
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(60.5);
		location.setLongitude(-9.7);
		location.setSpeed(34.5f);
		location.setAccuracy(5.0f);
		location.setBearing(320.2f);
		location.setTime(1234672345L);
		
		CANBusPacket can = new CANBusPacket(true, (short)1000);
		
		IPacket packet = new TrackingPacket(TrackingPacket.REASON_PERIODIC, 
				new GPSPacket(location, System.currentTimeMillis()), 
				new StatusPacket(true, true),
				can);

		// Save packet in storage
		this.add(packet);
		
		// Init/Load Backup
		this.destroy();
		// A fresh queue is built and filled from the file that destroy wrote, so peek returns the
		// decoded copy.
		this.init();
		
		// Get packet from storage
		byte[] packetToSend = packet.getPacket();
		byte[] packetFromStorage = this.peek().getPacket();
		
		// Compares byte by byte over the original length.
		for (int i=0; i<packetToSend.length; i++)
			{
			if (packetToSend[i] != packetFromStorage[i])
				{
				org.junit.Assert.fail("Fail testFileTrackingStorage!");
				}
			}
		}
	}
