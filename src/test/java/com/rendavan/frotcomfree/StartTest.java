package com.rendavan.frotcomfree;

import android.content.Intent;
import android.widget.TextView;

import com.rendavan.frotcomfree.activities.LoginActivity;
import com.rendavan.frotcomfree.activities.MainActivity;
import com.rendavan.frotcomfree.services.ConnectionService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void startWithoutCredentialsOpensTheLoginScreen() {
        // This start comes from the application itself, before any activity has been built.
        assertEquals(ConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = startedActivity(LoginActivity.class);
        assertTrue(next.getBooleanExtra(LoginActivity.DO_ENTRY_ANIMATION, false));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TextView copyright = login.findViewById(R.id.login_copyright);
        assertTrue(copyright.getText().toString().contains("" + Calendar.getInstance().get(Calendar.YEAR)));
    }
}
