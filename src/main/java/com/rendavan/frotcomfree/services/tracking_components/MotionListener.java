package com.rendavan.frotcomfree.services.tracking_components;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.util.LogHelper;
import com.rendavan.frotcomfree.util.MyBroadcastProcessor;
import com.rendavan.frotcomfree.util.MyBroadcastReceiver;
import com.rendavan.frotcomfree.util.Validations;

/** A class that listens for motion events. */
public class MotionListener implements SensorEventListener, MyBroadcastProcessor
{
    /** Motion sensor event debounce time in milliseconds. */
    private int MOTION_DEBOUNCE_MS = Configuration.getInstance().MS_DEBOUNCE_MS;
    /** Motion sensor event period in milliseconds. */
    private int MOTION_PERIOD_MS = Configuration.getInstance().MS_PERIOD_MS;
    /** Acceleration threshold for considering as motion (walking). */
    private double MOTION_THRESHOLD = Configuration.getInstance().MS_ACCELERATION_THRES;
    /** Counter for considering as motion (walking). */
    private int MOTION_COUNTER_FOR_MOTION = (MOTION_DEBOUNCE_MS / MOTION_PERIOD_MS);
    /** Counter for considering as stationary. */
    private int MOTION_COUNTER_FOR_STATIONARY = -(MOTION_DEBOUNCE_MS / MOTION_PERIOD_MS);
    /** Time to wait until turns off moving status, if no motion is detected and there wasn't GPS movements. */
    private int STATIONARY_TIMEOUT = Configuration.getInstance().VEHICLE_MINIMUM_STATIONARY_TIME_MS;

    /** Coefficient for Low Pass Filter of acceleration. */
    private double GRAVITY_LPF_COEF = 0.8;

    /** Motion counter, incremented when motion event happens, decremented for each stationary event. */
    private int motionCounter = 0;

    /** Gravity component of the acceleration, estimated with a low pass filter. */
    private double[] gravityAcceleration = new double[3];
    /** Last acceleration reported by the sensor, after subtracting the gravity acceleration. */
    private double[] lastAcceleration = new double[3];
    /** The moment of last motion occurring. */
    private long lastMotionTS = 0;

    /** Manager of sensors services. Used to activate the motion sensor. */
    private SensorManager sensorManager;

    /** Application context. */
    private Context context;
    /** Application status and parameters. */
    private Device device;
    /** Broadcast receiver for new location messages. */
    private MyBroadcastReceiver receiver;

    /** Object used to put messages in log file. */
    private LogHelper log = new LogHelper(this.getClass());

    /** Constructor. */
    public MotionListener(Context context)
    {
        this.device = Device.getInstance();
        this.context = context;
        // The receiver is only created here. It starts listening for locations in start().
        this.receiver = new MyBroadcastReceiver(context, this);
    }

    /** Start listening, enable sensors and register for new location messages. */
    public void start()
    {
        log.info("Started");

        // Start the sensor to listen for new events at regular intervals.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The last argument is the sampling period in microseconds, for example 200 ms becomes
        // 200000. Android treats it as a hint, so events may arrive at a different rate.
        sensorManager.registerListener(this, sensor, MOTION_PERIOD_MS*1000);

        // Listen for new locations.
        this.receiver.registerBroadcastReceiver(Device.STATUS_NEW_LOCATION);
    }
    /** Stops the motion listener. */
    public void stop()
    {
        log.info("Stopped");
        this.sensorManager.unregisterListener(this);
        this.receiver.unregisterBroadcastReceiver();
    }

    /** Method called when sensor update its value.
     * Implementation of SensorEventListener.
     * @param event The sensor event.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        boolean motion;

        // Update the gravity component using a low pass filter.
        gravityAcceleration[0] = GRAVITY_LPF_COEF * gravityAcceleration[0] + (1.0-GRAVITY_LPF_COEF) * event.values[0];
        // Each sample adds 0.2 of its value to the 0.8 kept estimate. Gravity starts at zero, so a
        // steady 9.8 reading gives 1.96, then 3.53, and converges only after tens of samples.
        gravityAcceleration[1] = GRAVITY_LPF_COEF * gravityAcceleration[1] + (1.0-GRAVITY_LPF_COEF) * event.values[1];
        gravityAcceleration[2] = GRAVITY_LPF_COEF * gravityAcceleration[2] + (1.0-GRAVITY_LPF_COEF) * event.values[2];

        // Subtract the gravity component to obtain the acceleration at device body axis.
        double acc[] = new double[3];
        acc[0] = event.values[0] - gravityAcceleration[0];
        acc[1] = event.values[1] - gravityAcceleration[1];
        acc[2] = event.values[2] - gravityAcceleration[2];

        // Gets the difference between acceleration from device frame in the last two events.
        // If that difference is above a certain threshold value, then walking is considered.
        double deltaAcc = Math.sqrt((lastAcceleration[0]-acc[0])*(lastAcceleration[0]-acc[0])+(lastAcceleration[1]-acc[1])*(lastAcceleration[1]-acc[1])+(lastAcceleration[2]-acc[2])*(lastAcceleration[2]-acc[2]));

        // Motion is judged on the change between two consecutive samples, not on magnitude. Steady
        // acceleration of the vehicle therefore does not count as walking.
        if (deltaAcc > MOTION_THRESHOLD)
            motion = true;
        else
            motion = false;

        // If enough consecutive motion events, sends warning to device.
        // Prevents brief movement on the devices of the vehicle, only reports motion events when the driver is walking.
        motionCounter += motion ? 1 : -1;
        // The counter is a net sum of +1 and -1 per sample. With 3000 ms debounce and 200 ms
        // period, the limits are +15 and -15, so at least 16 more motion samples than still ones
        // are needed. The division is integer, so 1000/300 gives 3.
        if (motionCounter > MOTION_COUNTER_FOR_MOTION || motionCounter < MOTION_COUNTER_FOR_STATIONARY)
        {
            // Reset the counter.
            motionCounter = 0;

            // Report the motion status to the device.
            device.setMotionStatus(context, motion);

            // The counter is reset just before, so every report needs a full debounce again.
            updateVehicleStatus(motion);

            // If has motion, store current TimeStamp.
            if (motion)
            {
                // This is set only on confirmed motion, and after updateVehicleStatus has run. It
                // only delays a later switch to stopped.
                this.lastMotionTS = System.currentTimeMillis();
                log.debug("Acceleration: %f", deltaAcc);
            }
        }

        // acc is a new array on each event, so keeping the reference shares nothing with the next
        // call.
        lastAcceleration = acc;
    }

    /** Method called when sensor accuracy changes.
     * Implementation of SensorEventListener.
     * @param sensor Sensor whose accuracy changed.
     * @param accuracy The new accuracy parameter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /** Update vehicle moving status.
     * @param motion Tells if status is moving (true) or stopped (false)
     */
    private void updateVehicleStatus(boolean motion)
    {
        // Stop the sensor, application is down.
        if (!this.device.isApplicationUp()) this.stop();

        // Only act when the status differs from the current vehicle status.
        if (motion != device.getVehicleMoving())
        {
            // Danger of stop. Verify if really stopped.
            if (this.device.getVehicleMoving())
            {
                // Verify from time since last motion or if GPS has movements.
                long now = System.currentTimeMillis();
                // A stop is ignored until STATIONARY_TIMEOUT has passed since the last motion,
                // whether that motion came from the sensor or from a moving GPS fix.
                if (now - this.lastMotionTS < this.STATIONARY_TIMEOUT) return;

                // If GPS location is showing moving vehicle, cancel stop.
                if (Validations.isValidLocation(device.getLastLocation(), now) && Validations.isLocationMoving(device.getLastLocation())) return;
            }

            // New status detected. Propagate to Device.
            log.debug("New vehicle status: %b", motion);
            // A switch to moving happens at once. A switch to stopped happens only after the
            // timeout and GPS checks above.
            device.setVehicleStatus(context, motion);
        }
    }

    // Implementation of MyBroadcastProcessor.
    /** Implementation of method to process broadcasts.
     * @param intent Broadcast message.
     */
    @Override
    public void processBroadcast(Intent intent)
    {
        if (intent == null || intent.getAction() == null) return;

        if (intent.getAction().equals(Device.STATUS_NEW_LOCATION))
        {
            Location loc = intent.getParcelableExtra(Device.EXTRA_NEW_LOCATION);
            if (Validations.isValidLocation(loc, System.currentTimeMillis()) && Validations.isLocationMoving(loc))
            {
                // A moving GPS fix counts as motion, which postpones a later stop decision.
                this.lastMotionTS = System.currentTimeMillis();

                // Update vehicle status when new location shows motion but it wasn't updated yet by motion sensor.
                if (!this.device.getVehicleMoving())
                {
                    // Passing true while the vehicle is not moving skips the stop checks and sets
                    // moving directly.
                    updateVehicleStatus(true);
                }
            }
        }
    }
}
