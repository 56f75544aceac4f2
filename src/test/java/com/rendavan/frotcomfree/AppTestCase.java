package com.rendavan.frotcomfree;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.statics.Server;
import com.rendavan.frotcomfree.statics.User;
import com.rendavan.frotcomfree.stubs.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric only records startService and stopService: this base class does the host's part,
 * creating and starting the services the app asked for, and stopping them again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String IMEI = "356938035643809";
    public static final String EMAIL = "driver@fleet.example";
    public static final String PASSWORD = "secret12";

    protected MyApplication app;
    protected TrackingServer standIn;
    protected final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId = 0;

    @Before
    public void setUpApp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps one instance for the process: start each test with a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDownApp() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
        if (standIn != null)
            standIn.stop();
        // Ends the communicator and tracking threads of this test.
        Device.getInstance().setApplicationDown();
    }

    /**
     * Starts the stand-in server and runs the connection service until its communicator is up.
     */
    public void connect() throws Exception {
        startStandIn();
        runServices();
        waitFor(() -> Server.getInstance().getCommunicator() != null);
    }

    /**
     * Starts the stand-in server on a free port, points the server-address setting at it and
     * gives the device its IMEI.
     */
    public void startStandIn() throws Exception {
        standIn = new TrackingServer(0);
        int port = standIn.start();
        setting(R.string.pref_key_server_addr, "127.0.0.1:" + port);
        Configuration.getInstance().SERVER_REPLY_TIMEOUT_MS = 1000;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        Device.initSingleton(app);
    }

    /**
     * With the stand-in holding the user and this device, and the credentials stored, starts the
     * connection service and waits until its communicator has logged in by itself.
     */
    public void logInByItself() throws Exception {
        startStandIn();
        standIn.addUser(EMAIL, PASSWORD);
        standIn.addDevice(IMEI, EMAIL);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_frotcomfree_username", EMAIL).putString("pref_frotcomfree_password", PASSWORD).commit();
        User.initSingleton(app);
        runServices();
        waitFor(() -> User.getInstance().isLoggedIn());
    }

    /** Stores a setting as the settings screens do and reloads Configuration. */
    public void setting(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(key), value).commit();
        Configuration.getInstance().loadConfiguration(PreferenceManager.getDefaultSharedPreferences(app), app.getResources());
    }

    /** The view of the snackbar shown last on the activity: its text or its action. */
    public static TextView snackbar(Activity activity, int id) {
        idle();
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void collect(View view, int id, List<TextView> found) {
        if (view.getId() == id)
            found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), id, found);
    }

    /** Clicks a button of the dialog shown last. */
    public static void answerLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper until nothing is due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the app's threads until the condition holds, for 10 s at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("Condition not reached in 10 s");
    }

    /** Holds back the app's AsyncTasks queued from now on until the returned latch is counted down. */
    public static CountDownLatch holdTasks() {
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /** Waits until the AsyncTasks queued so far have run, then delivers their results. */
    public static void finishTasks() throws Exception {
        idle();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS))
            fail("Tasks not finished in 10 s");
        idle();
    }

    /** The last activity the app started with this class as its component, or null. */
    public Intent startedActivity(Class<?> activity) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName()))
                return intent;
        return null;
    }

    /** Creates and starts the services the app asked for and destroys those it stopped. */
    @SuppressWarnings("unchecked")
    public void runServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null)
                controller.destroy();
        }
        idle();
    }
}
