package com.rendavan.frotcomfree.services.tracking_components;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.rendavan.frotcomfree.definitions.client.TrackingPacket;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.util.LogHelper;
import com.rendavan.frotcomfree.util.MyBroadcastProcessor;
import com.rendavan.frotcomfree.util.MyBroadcastReceiver;
import com.rendavan.frotcomfree.util.Validations;

/** The Class responsible for tracking data recording. */
public class DataRecorder extends Thread implements MyBroadcastProcessor
{
    /** Device current parameters. */
    private Device device;

    /** Broadcast receiver for listening state changes. */
    private MyBroadcastReceiver receiver;
    /** If set to true, thread will continue running. */
    private volatile boolean keepRunning = true;
    /** Context of the application. */
    private Context context;

    /** State of PSM mode. */
    private PSMState statePSM = PSMState.DISABLED;
    /** Moment in which the current wait for a PSM location started. */
    private long locStart;
    /** When true, it will ignore the next PSM event. */
    private boolean ignoreNextPSMRecord = false;

    /** Object used to put messages in log file. */
    private LogHelper log = new LogHelper(this.getClass());

    /** Constructor.
     * @param context Application context.
     */
    public DataRecorder(Context context)
    {
        this.context = context;
        this.device = Device.getInstance();
    }

    /** Cause the thread to stop. */
    public void stopRequest()
    {
        log.debug("Stop requested");
        this.keepRunning = false;
    }

    /** Tells if thread is currently running.
     * @return  True if running, false otherwise.
     */
    public boolean isRunning() { return keepRunning; }

    /** Thread code, where the data recorder code is implemented. */
    @Override
    public void run()
    {
        log.info("Started");

        this.receiver = new MyBroadcastReceiver(context, this);
        receiver.registerBroadcastReceiver(Device.STATUS_VEHICLE_STATUS_CHANGED);
        receiver.registerBroadcastReceiver(Device.STATUS_NEW_LOCATION);

        // Wait before starting the recording loop.
        try
        {
            // If interrupted here, the loop is skipped but the receiver is still unregistered
            // below.
            Thread.sleep(Configuration.getInstance().DATARECORDER_START_DELAY_MS);
        }
        catch (InterruptedException e)
        {
            log.error("Error: %s", e.getMessage());
            this.stopRequest();
        }

        while (keepRunning && device.isApplicationUp())
        {
            long now = System.currentTimeMillis();

            if (Configuration.getInstance().POWER_SAVING_MODE)
            {
                // In power saving mode no periodic records are made. A record is forced only when
                // a PSM wait outlasts POWER_SAVING_MODE_TIMEOUT_MS, and it uses the last known
                // location instead of a fresh GPS fix.
                // The PSM state is shared with processBroadcast on the main thread.
                synchronized (this)
                {
                    if (statePSM != PSMState.DISABLED && (now - locStart > Configuration.getInstance().POWER_SAVING_MODE_TIMEOUT_MS))
                    {
                        log.debug("Generating record by timeout, in power saving mode.");
                        generatePSMRecord(device.getLastLocation());
                    }
                }
            }
            else if (now - device.getLastRecordGeneratedTS() > (device.getVehicleMoving() ? Configuration.getInstance().DATARECORDER_MOVING_INTERVAL_MS : Configuration.getInstance().DATARECORDER_STOPPED_INTERVAL_MS))
            {
                // The interval depends on the current moving state and is measured from Device's
                // last generated record timestamp.
                log.debug("Generating periodic packet.");
                device.generateNewRecord(context, TrackingPacket.REASON_PERIODIC);
            }

            // Wait until next iteration.
            try { Thread.sleep(1000); }
            catch (InterruptedException e)
            {
                log.error("Error: %s", e.getMessage());
                this.stopRequest();
            }
        }

        this.receiver.unregisterBroadcastReceiver();
        log.info("Finished");
    }

    /** Implementation of MyBroadcastProcessor.
     * Processes all received broadcasts.
     * @param intent The broadcast.
     */
    @Override
    public synchronized void processBroadcast(Intent intent)
    {
        if (intent == null || intent.getAction() == null) return;

        if (intent.getAction().equals(Device.STATUS_VEHICLE_STATUS_CHANGED))
        {
            if (Configuration.getInstance().POWER_SAVING_MODE)
            {
                // There was an event but previous didn't send yet.
                if (statePSM != PSMState.DISABLED)
                {
                    log.debug("New vehicle event but the previous wasn't sent yet. Prev status = " + statePSM);
                    // A pending wait is closed before a new one starts, so each status change
                    // yields at most one record.
                    generatePSMRecord(device.getLastLocation());     // Generate record with last location.
                }

                // Start PSM mode and wait for new GPS location validation.
                locStart = System.currentTimeMillis();
                // The state keeps the direction of this change. generatePSMRecord compares it with
                // the vehicle status at generation time to spot a reversal.
                statePSM = device.getVehicleMoving() ? PSMState.WAIT_GPS_MOVING : PSMState.WAIT_GPS_STOPPED;

                // Ignore if previous record cancelled by false positive.
                if (ignoreNextPSMRecord)
                {
                    // After a false positive, this following change is dropped as well. Resetting
                    // to DISABLED means neither the timeout nor a GPS fix will make a record for
                    // it.
                    ignoreNextPSMRecord = false;
                    log.info("Ignored PSM event.");

                    // Cancel next step, the current record will be ignored too.
                    statePSM = PSMState.DISABLED;
                    return;
                }
            }
            else
            {
                log.debug("Generating packet, vehicle status changed.");
                device.generateNewRecord(context, TrackingPacket.REASON_MS_EVENT);
            }
        }
        else if (intent.getAction().equals(Device.STATUS_NEW_LOCATION))
        {
            Location loc = intent.getParcelableExtra(Device.EXTRA_NEW_LOCATION);

            if (Configuration.getInstance().POWER_SAVING_MODE)
            {
                // Only GPS-provider fixes end a PSM wait; fixes from other providers are ignored
                // here.
                if (statePSM != PSMState.DISABLED && loc.getProvider().equals(LocationManager.GPS_PROVIDER))
                {
                    // Validate the location.
                    long now = System.currentTimeMillis();
                    if (Validations.isValidLocation(loc, now))
                    {
                        log.debug("Generating packet on power saving mode, got GPS position.");
                        // generatePSMRecord resets the state to DISABLED, so later fixes do not
                        // produce duplicate records.
                        generatePSMRecord(loc);
                    }
                }
            }
        }
    }

    /** Defines the possible states of power saving mode (PSM). */
    private enum PSMState
    {
        /** Application is not in PSM. */
        DISABLED,
        /** Waiting for next GPS location, to generate a record in PSM. */
        WAIT_GPS_MOVING,
        /** Waiting for next GPS location, to generate a record in PSM. */
        WAIT_GPS_STOPPED
    }

    /** Generates a new tracking packet in power saving mode. It will check for false positives with new location.
     * @param loc The new valid location.
     */
    private void generatePSMRecord(Location loc)
    {
        // Check for false positive, ignore if true.
        // Was moving and new location is stopped OR was stopped and new location is moving (requires extra tolerance)
        if ((device.getVehicleMoving() && statePSM == PSMState.WAIT_GPS_STOPPED) || (!device.getVehicleMoving() && statePSM == PSMState.WAIT_GPS_MOVING) || (Validations.isValidLocation(loc, System.currentTimeMillis()) && Validations.isLocationMoving(loc) && statePSM == PSMState.WAIT_GPS_STOPPED))
        {
            // False positive. Cancel this tracking packet and next.
            log.info("Abort record generation in Power Saving Mode, false positive, previous and this event will be ignored.");
            // The third case catches a valid GPS fix still showing movement while a stop is
            // awaited. The flag makes processBroadcast drop the next status change too.
            ignoreNextPSMRecord = true; // Ignore because of false positive.
        }
        // No false positive, generate record.
        else
        {
            device.generateNewRecord(context, TrackingPacket.REASON_MS_EVENT);
        }

        // Every call ends the current wait, whether the record was generated or dropped.
        statePSM = PSMState.DISABLED;
    }
}
