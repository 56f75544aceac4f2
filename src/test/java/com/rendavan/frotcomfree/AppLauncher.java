package com.rendavan.frotcomfree;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rendavan.frotcomfree.activities.LoginActivity;
import com.rendavan.frotcomfree.activities.MainActivity;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.stubs.TrackingServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stand-in tracking server, points the app's server
 * address at it, and lets Robolectric start the app from its manifest, printing each screen that
 * shows and its visible texts. It asserts nothing and is left out of the plain test run.
 */
public class AppLauncher extends AppTestCase {

    @Test
    public void start() throws Exception {
        TrackingServer server = new TrackingServer(0);
        int port = server.start();
        System.out.println("Stand-in tracking server on 127.0.0.1:" + port);
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.pref_key_server_addr), "127.0.0.1:" + port).commit();
            Configuration.getInstance().loadConfiguration(PreferenceManager.getDefaultSharedPreferences(app), app.getResources());
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            runServices();
            print(main);
            Intent login = startedActivity(LoginActivity.class);
            if (login != null)
                print(Robolectric.buildActivity(LoginActivity.class, login).setup().get());
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof EditText)
            System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
