/*
 * Robolectric tests for the main screen's link to the server, its broadcast handling, its debug
 * status line and the help dialogs behind its icons. Several tests run against the standIn server
 * and the app's background services. Their results arrive from other threads, so those tests poll
 * with waitFor instead of asserting right after an action. Configuration, Server and User are
 * singletons shared by the screen and the services, and the tests read their state to see what the
 * app did.
 */
package com.rendavan.frotcomfree;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.rendavan.frotcomfree.activities.MainActivity;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Server;
import com.rendavan.frotcomfree.statics.User;
import com.rendavan.frotcomfree.util.MyBroadcastHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's server link, debug status and information. */
public class StatusTest extends AppTestCase {

    @Test
    public void pingingTheServerShowsItConnected() throws Exception {
        startStandIn();
        // A 200 ms ping timeout keeps the wait for a reply short.
        setting(R.string.pref_key_ping_timeout_ms, "200");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Running the services lets the ping reach the server. The connected toast is the sign
        // that it answered.
        runServices();
        String connected = app.getString(R.string.server_connected);
        waitFor(() -> connected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aScreenEndedByTheSystemTakesNoMoreBroadcasts() {
        // The screen goes through its full end of life. A broadcast sent afterward must show no
        // toast, so the screen must no longer receive it.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        MyBroadcastHelper.sendLocalBroadcastIntent(app, Server.STATUS_SERVER_CONNECTED);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStatusFetchWithoutTheCommunicatorLeavesTheNextOneFree() throws Exception {
        startStandIn();
        standIn.addUser(EMAIL, PASSWORD);
        standIn.addDevice(IMEI, EMAIL);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The connection service is not running yet: this login's status fetch finds no communicator.
        User.getInstance().setNewLogin(app, EMAIL, PASSWORD);
        finishTasks();

        // The 30 s between two fetches have passed.
        Field lastFetch = MainActivity.class.getDeclaredField("lastGetDevice");
        lastFetch.setAccessible(true);
        lastFetch.setLong(main, 0);
        runServices();
        waitFor(() -> Server.getInstance().getCommunicator() != null);
        // This later login must lead to a fetch that completes and reads the e-mail flag, which
        // shows the failed first attempt left nothing blocking it.
        Server.getInstance().getCommunicator().login(EMAIL, PASSWORD);
        waitFor(() -> !User.getInstance().getEmailValidated());
    }

    @Test
    public void debugStatusShowsTheLinkAndTheImei() throws Exception {
        startStandIn();
        // Configuration is reloaded by hand after the write, so the flag is in effect before the
        // screen is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_show_debug_status), true).commit();
        Configuration.getInstance().loadConfiguration(PreferenceManager.getDefaultSharedPreferences(app), app.getResources());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.statusinfo);
        assertEquals(View.VISIBLE, status.getVisibility());
        // No connection exists yet when the screen starts, so the line reads 'Conn: false'. It
        // must also carry the IMEI.
        assertTrue(status.getText().toString(), status.getText().toString().contains("Conn: false"));
        assertTrue(status.getText().toString().contains("IMEI: " + IMEI));
    }

    @Test
    public void theIconsExplainThemselvesAndLearnMoreOpensTheSite() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.gps_status_icon).performClick();
        assertEquals(app.getString(R.string.gps_status_message), dialogMessage());
        main.findViewById(R.id.vehicle_status_icon).performClick();
        assertEquals(app.getString(R.string.vehicle_status_message), dialogMessage());
        main.findViewById(R.id.buffer_status_icon).performClick();
        assertEquals(app.getString(R.string.buffer_status_message), dialogMessage());
        // The Bluetooth icon's handler is called directly, and its dialog text is the fixed string
        // asserted below.
        main.bluetoothStatusIconOnClick(null);
        assertEquals("BlaBla", dialogMessage());

        // Learn more must start an ACTION_VIEW intent on the site link string.
        main.learnmore_onClick(null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.rendavan_http_link), browser.getDataString());
    }
}
