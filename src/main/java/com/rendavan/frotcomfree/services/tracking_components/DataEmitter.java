package com.rendavan.frotcomfree.services.tracking_components;

import android.content.Context;
import android.content.Intent;

import com.rendavan.frotcomfree.services.connection_components.Communicator;
import com.rendavan.frotcomfree.services.connection_components.ICommunicator;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.statics.Server;
import com.rendavan.frotcomfree.statics.User;
import com.rendavan.frotcomfree.storage.FileTrackingStorage;
import com.rendavan.frotcomfree.storage.IPacket;
import com.rendavan.frotcomfree.storage.IPacketStorage;
import com.rendavan.frotcomfree.util.LogHelper;
import com.rendavan.frotcomfree.util.MyBroadcastProcessor;
import com.rendavan.frotcomfree.util.MyBroadcastReceiver;

/** The Class responsible for managing the data storage and communications to the server.
 */
public class DataEmitter extends Thread implements MyBroadcastProcessor
{
    /** Communications to the server */
    private Server server;
    /** Structure to store authentications of current user. */
    private User user;
    /** Parameters of current device. */
    private Device device;
    /** Abstraction of IPacket storage */
    private IPacketStorage storage;

    /** Broadcast receiver for server connection state messages. */
    private MyBroadcastReceiver receiver;
    /** It will continue running while this flag is true. */
    private volatile boolean keepRunning = true;
    /** Moment of the last packet sending failure. */
    private long lastSendingFail_ms = 0;
    /** Context of application. */
    private Context context;
    /** The emitter started last. A new one waits for it to finish before taking the storage. */
    private static DataEmitter lastStarted = null;

    /** Objet used to put messages in log file. */
    private LogHelper log = new LogHelper(getClass());

    /** Constructor.
     * @param context Application context.
     */
    public DataEmitter(Context context)
    {
        this.context = context;
        this.device = Device.getInstance();
        this.user = User.getInstance();
        this.server = Server.getInstance();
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

    /** Thread code, where the periodic data emitter code is implemented. */
    @Override
    public void run()
    {
        log.info("Started");

        // An emitter still finishing after a stop detaches the device's storage and writes its
        // backup file: let it end first, so this one keeps its storage and loads that backup.
        DataEmitter previous;
        synchronized (DataEmitter.class)
        {
            previous = lastStarted;
            lastStarted = this;
        }
        try { if (previous != null) previous.join(); }
        catch (InterruptedException e)
        {
            log.error("Error: %s", e.getMessage());
            this.stopRequest();
        }

        this.storage = new FileTrackingStorage(this.context);
        storage.init();
        device.setPacketStorage(storage);

        this.receiver = new MyBroadcastReceiver(context, this);
        receiver.registerBroadcastReceiver(Server.STATUS_SERVER_CONNECTED);
        receiver.registerBroadcastReceiver(Server.STATUS_SERVER_DISCONNECTED);

        // Checked once per second, so a stop request or the application going down takes effect
        // within about a second plus any send burst in progress.
        while (keepRunning && device.isApplicationUp())
        {
            long now = System.currentTimeMillis();

            // Send next packet if exists.
            if (storage.hasData() && user.isLoggedIn() && (now - lastSendingFail_ms > Configuration.getInstance().DATAEMITTER_RETRY_TIMEOUT_MS))
            {
                // The burst keeps sending the head packet until storage is empty, a send fails,
                // the user logs out or a stop is requested.
                boolean failure = false;

                while (keepRunning && device.isApplicationUp() && !failure && user.isLoggedIn())
                {
                    IPacket pckt = storage.peek();

                    if (pckt == null) break;

                    int result;
                    // Only SUCCESS counts as sent. ERROR drops the packet so one rejected
                    // record cannot block the queue, and any other code leaves it stored for a
                    // later attempt.
                    if ((result = server.getCommunicator().sendPacket(pckt)) == ICommunicator.SUCCESS)
                    {
                        storage.remove(pckt);
                        log.info("Sent a record.");
                    }
                    else if (result == ICommunicator.ERROR)
                    {
                        // Invalid record, discard it.
                        storage.remove(pckt);
                        log.info("Error sending a record. Discarded!");
                    }
                    else
                    {
                        failure = true;
                        // This holds off the outer check until DATAEMITTER_RETRY_TIMEOUT_MS has
                        // passed. For example, with 30000 ms, a failure at time t blocks sending
                        // until after t+30000.
                        lastSendingFail_ms = System.currentTimeMillis();
                        log.info("Can't send a record (%s).", Communicator.getCodeString(result));
                    }
                }
            }

            // Wait until next check.
            try { Thread.sleep(1000); }
            catch (InterruptedException e)
            {
                log.error("Error: %s", e.getMessage());
                // Ending through the loop condition still runs the cleanup after the loop.
                this.stopRequest();
            }
        }

        this.receiver.unregisterBroadcastReceiver();
        device.setPacketStorage(null);
        storage.destroy();

        log.info("Finished");
    }

    /** Implementation of MyBroadcastProcessor.
     * Processes all received broadcasts.
     * @param intent The broadcast.
     */
    @Override
    public void processBroadcast(Intent intent)
    {
        if (intent == null || intent.getAction() == null) return;

        if (intent.getAction().equals(Server.STATUS_SERVER_CONNECTED))
        {
            // With zero, now - lastSendingFail_ms always exceeds the retry timeout, so sending
            // resumes on the next pass without waiting.
            this.lastSendingFail_ms = 0;
        }
        else if (intent.getAction().equals(Server.STATUS_SERVER_DISCONNECTED))
        {
            // A disconnect is treated like a send failure and holds off sending for a full retry
            // timeout.
            lastSendingFail_ms = System.currentTimeMillis();
        }
    }
}
