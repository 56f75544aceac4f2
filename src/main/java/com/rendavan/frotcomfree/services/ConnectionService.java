/*
 * Keeps a CoApCommunicator thread running while the device has a usable IMEI and a network
 * connection. onCreate registers a global receiver for connectivity changes, and onStartCommand
 * starts the thread unless a running one exists. processBroadcast restarts the thread when the
 * network comes back. When the network is lost, it marks the server offline and stops the thread.
 * Each start goes through startCommunicatorThread, which asks any previous thread to stop before
 * it creates a new one. All paths share the connThread field.
 */
package com.rendavan.frotcomfree.services;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.rendavan.frotcomfree.services.connection_components.CoApCommunicator;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.statics.Server;
import com.rendavan.frotcomfree.util.LogHelper;
import com.rendavan.frotcomfree.util.MyBroadcastProcessor;
import com.rendavan.frotcomfree.util.MyBroadcastReceiver;

public class ConnectionService extends Service implements MyBroadcastProcessor {
    private CoApCommunicator connThread = null;
    private MyBroadcastReceiver receiver;
    private ConnectivityManager connManager;
    private LogHelper log = new LogHelper(getClass());

    @Override
    public void onCreate() {
        super.onCreate();

        // Listen for connectivity changes to reconnect to the server
        this.connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // The service passes itself both as context and as processor, so connectivity broadcasts
        // arrive in processBroadcast.
        this.receiver = new MyBroadcastReceiver(this, this);
        this.receiver.registerGlobalBroadcastReceiver(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.info("OnStartCommand");

        // An IMEI shorter than 5 characters, for example an empty one, counts as missing, so no
        // thread is started and START_NOT_STICKY keeps the system from recreating the service
        // after it is killed.
        if (Device.getInstance().getIMEI() == null || Device.getInstance().getIMEI().length() < 5) {
            // No usable IMEI yet, so don't keep the service alive
            return Service.START_NOT_STICKY;
        }

        // Repeated start commands keep the live thread instead of replacing it.
        if (this.connThread != null && this.connThread.isRunning()) {
            return Service.START_STICKY;
        }

        this.startCommunicatorThread();

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        log.info("OnDestroy");

        // Stop all when destroy service
        this.receiver.unregisterGlobalBroadcastReceiver();

        // This runs after unregistering, so no late connectivity broadcast can start a new thread
        // once this one is stopped.
        this.stopCommunicatorThread();
    }

    @Override
    public void processBroadcast(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            log.debug("Broadcast received: %s", action);
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean isNetworkAvailable = this.isNetworkAvailable();
                log.debug("NetworkAvailable: %b", isNetworkAvailable);
                // A broadcast reporting a network that is still connected does not replace a
                // running thread, because of the isRunning check below.
                if (isNetworkAvailable) {
                    // create new thread to reconnect
                    if (this.connThread == null || !this.connThread.isRunning()) {
                        this.startCommunicatorThread();
                    }
                } else {
                    // Stop all when no signal
                    Server.getInstance().updateServerStatus(this, false);
                    // The server status is set to offline first, so the status is already false
                    // while the thread is still shutting down.
                    this.stopCommunicatorThread();
                }
            }
        }
    }

    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = this.connManager.getActiveNetworkInfo();
        // There is no active network when getActiveNetworkInfo returns null, and a network that
        // exists but is not connected also counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void startCommunicatorThread() {
        // start the communicator thread for send and receive data
        this.stopCommunicatorThread();

        this.connThread = new CoApCommunicator(this);
        this.connThread.start();
    }

    private void stopCommunicatorThread() {
        // Stop the communicator Thread
        if (this.connThread != null) {
            // stopRequest only asks the thread to stop, and connThread keeps pointing at it, so
            // later callers check isRunning to decide whether a new thread is needed.
            this.connThread.stopRequest();
        }
    }
}
