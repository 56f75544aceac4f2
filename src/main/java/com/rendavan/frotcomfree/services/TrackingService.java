/*
 * A foreground service that runs the tracking components together: location listener, data
 * recorder, data emitter, motion listener and bluetooth listener. The location listener is also
 * scheduled as a task on a daemon Timer. onStartCommand tears everything down for the action
 * "STOP", which the notification's stop button sends back to this service, and otherwise starts
 * tracking. A GPS-lost broadcast opens the main activity with a warning and reposts the same
 * notification with sound and vibration, and startTracking silences it again. Device tracking
 * status is refreshed after every start and stop.
 */
package com.rendavan.frotcomfree.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.rendavan.frotcomfree.R;
import com.rendavan.frotcomfree.activities.MainActivity;
import com.rendavan.frotcomfree.services.tracking_components.DataEmitter;
import com.rendavan.frotcomfree.services.tracking_components.DataRecorder;
import com.rendavan.frotcomfree.services.tracking_components.MotionListener;
import com.rendavan.frotcomfree.services.tracking_components.MyBluetoothListener;
import com.rendavan.frotcomfree.services.tracking_components.MyLocationListener;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.util.LogHelper;
import com.rendavan.frotcomfree.util.MyBroadcastProcessor;
import com.rendavan.frotcomfree.util.MyBroadcastReceiver;

import java.util.Timer;

public class TrackingService extends Service implements MyBroadcastProcessor {
    /**
     * The same id is used by startForeground and by notify in processBroadcast, so the GPS warning
     * updates the ongoing notification instead of posting a second one.
     */
    private static int TRACKING_NOTIFICATION_ID = 1;

    private MyLocationListener locListener;
    private DataRecorder dataRecorder;
    private DataEmitter dataEmitter;
    private MotionListener motionListener;
    private MyBluetoothListener blueListener;
    private Notification trackingNotification = null;
    private LogHelper log = new LogHelper(getClass());
    private MyBroadcastReceiver receiver;

    /** Runs the location listener's run() every LOCATION_UPDATE_INTERVAL_MS. */
    private Timer locationTimer = new Timer(true);

    /**
     * True only when the recorder and emitter threads report running and the motion and location
     * listeners exist. The bluetooth listener is not checked, so its state never triggers a
     * restart.
     */
    public boolean isRunning() {
        return this.dataRecorder != null &&
                this.dataRecorder.isRunning() &&
                this.dataEmitter != null && this.dataEmitter.isRunning() &&
                this.motionListener != null && this.locListener != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.receiver = new MyBroadcastReceiver(this, this);
        this.receiver.registerBroadcastReceiver(Device.GPS_LOST_EVENT);

        Intent notificationIntent = new Intent(TrackingService.this, MainActivity.class);

        // The request code is the current time in milliseconds truncated to int, and flags are 0.
        PendingIntent resultIntent = PendingIntent.getActivity(TrackingService.this, (int) System.currentTimeMillis(), notificationIntent, 0);

        Intent stopIntent = new Intent(this, TrackingService.class);
        stopIntent.setAction("STOP");

        // Because this intent targets the service itself, tapping the stop action delivers
        // onStartCommand with action "STOP".
        PendingIntent stopPendingIntent = PendingIntent.getService(TrackingService.this, (int) System.currentTimeMillis(), stopIntent, 0);

        this.trackingNotification = new Notification.Builder(TrackingService.this)
                .setContentTitle(getString(R.string.tracking_notification_title))
                .setContentText(getString(R.string.tracking_notification_text))
                .setSmallIcon(R.drawable.ic_vehicle_type_2)
                .setContentIntent(resultIntent)
                .setAutoCancel(true)
                .addAction(R.mipmap.ic_tracking_stop, getString(R.string.stop_tracking), stopPendingIntent).build();
        // Plain assignment replaces whatever flags the builder set. Ongoing and no-clear keep the
        // user from swiping the notification away.
        this.trackingNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, falls through to
        // startTracking.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("STOP")) {
            log.info("OnStartCommand: STOP");
            this.stopTracking();
        } else {
            log.info("OnStartCommand");
            this.startTracking();
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        log.info("OnDestroy");
        this.stopTracking();
        this.receiver.unregisterBroadcastReceiver();
    }

    private void startTracking() {
        log.info("startTacking");

        // If the service is already running, a start command changes nothing. Otherwise every
        // component is rebuilt, and any leftover instance is stopped first, so a partly dead set,
        // such as one whose recorder thread ended, is replaced as a whole.
        if (!this.isRunning()) {
            if (this.locListener != null) {
                this.locListener.stop();
            }
            this.locListener = new MyLocationListener(this);
            this.locListener.start();
            // A new listener object is scheduled on each restart because a TimerTask instance can
            // be scheduled only once. Its first run comes after one interval, and it then repeats
            // every interval.
            this.locationTimer.schedule(this.locListener, Configuration.getInstance().LOCATION_UPDATE_INTERVAL_MS,
                    Configuration.getInstance().LOCATION_UPDATE_INTERVAL_MS);

            if (this.dataRecorder != null) {
                this.dataRecorder.stopRequest();
            }
            this.dataRecorder = new DataRecorder(this);
            this.dataRecorder.start();

            if (this.dataEmitter != null) {
                this.dataEmitter.stopRequest();
            }
            this.dataEmitter = new DataEmitter(this);
            this.dataEmitter.start();

            if (this.motionListener != null) {
                this.motionListener.stop();
            }
            this.motionListener = new MotionListener(this);
            this.motionListener.start();

            if (this.blueListener != null) {
                this.blueListener.stop();
            }
            this.blueListener = new MyBluetoothListener(this);
            this.blueListener.start();

            log.info("Started bluetooth");

            // Set global status
            Device.getInstance().updateTrackingStatus(this);

            // Silent notification: no sound, no vibration
            this.trackingNotification.sound = null;
            // This clears the sound and vibration that a GPS-lost warning may have added, so the
            // foreground notification is silent again after a restart.
            this.trackingNotification.defaults &= ~Notification.DEFAULT_SOUND;
            this.trackingNotification.defaults &= ~Notification.DEFAULT_VIBRATE;
            this.startForeground(TrackingService.TRACKING_NOTIFICATION_ID, this.trackingNotification);
        }
    }

    /**
     * The null checks let this run when nothing was started, for example on "STOP" before any
     * start, or from onDestroy after stopSelf has already cleared everything.
     */
    private void stopTracking() {
        if (this.locListener != null) {
            this.locListener.stop();
        }
        if (this.dataRecorder != null) {
            this.dataRecorder.stopRequest();
        }
        if (this.dataEmitter != null) {
            this.dataEmitter.stopRequest();
        }

        if (this.motionListener != null) {
            this.motionListener.stop();
        }

        if (this.blueListener != null) {
            this.blueListener.stop();
        }

        // Clearing the fields makes isRunning false, so the next start builds fresh components.
        this.locListener = null;
        this.dataRecorder = null;
        this.dataEmitter = null;
        this.motionListener = null;
        this.blueListener = null;

        // Set global status
        Device.getInstance().updateTrackingStatus(this);

        // stopForeground(true) also removes the notification. stopSelf ends the service, which
        // leads to onDestroy, where this method runs again with all fields already null.
        this.stopForeground(true);
        this.stopSelf();
    }

    @Override
    public void processBroadcast(Intent intent) {
        try {
            // The warning is shown only when the SHOW_NO_GPS_WARNING configuration flag is set.
            if (intent != null && intent.getAction() != null && intent.getAction().equals(Device.GPS_LOST_EVENT) && Configuration.getInstance().SHOW_NO_GPS_WARNING) {
                log.warn("Lost GPS event! Notification notify");

                Intent warningIntent = new Intent(TrackingService.this, MainActivity.class);
                warningIntent.putExtra(Device.SHOW_NO_GPS_WARNING, true);
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
                warningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(warningIntent);

                // Set sound
                this.trackingNotification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sonar);
                // The "|=" adds vibration to the existing defaults, and the sound points at the
                // raw sonar resource of this package.
                this.trackingNotification.defaults |= Notification.DEFAULT_VIBRATE;
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(TrackingService.TRACKING_NOTIFICATION_ID, this.trackingNotification);
            }
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so a failed warning does not escape the
            // broadcast callback.
            log.error("ProcessBroadcast error: " + ex.getMessage());
        }

    }
}
