package com.rendavan.frotcomfree;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.rendavan.frotcomfree.statics.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric only records startService and stopService: this base class does the host's part,
 * creating and starting the services the app asked for, and stopping them again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected MyApplication app;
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
        // Ends the communicator and tracking threads of this test.
        Device.getInstance().setApplicationDown();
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
