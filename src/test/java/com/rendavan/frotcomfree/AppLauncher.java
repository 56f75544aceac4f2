package com.rendavan.frotcomfree;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rendavan.frotcomfree.activities.LoginActivity;
import com.rendavan.frotcomfree.activities.MainActivity;
import com.rendavan.frotcomfree.statics.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: starts the stand-in tracking server, points the app's server
 * address at it, and lets Robolectric start the app from its manifest, printing each screen that
 * shows and its visible texts. It asserts nothing and is left out of the plain test run.
 */
public class AppLauncher extends AppTestCase {

    @Test
    public void start() throws Exception {
        connect();
        System.out.println("Stand-in tracking server on " + Configuration.getInstance().SERVER_ADDR);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runServices();
        print(main);
        Intent login = startedActivity(LoginActivity.class);
        if (login != null)
            print(Robolectric.buildActivity(LoginActivity.class, login).setup().get());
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
