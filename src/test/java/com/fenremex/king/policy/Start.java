package com.fenremex.king.policy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenremex.king.policy.Activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, kept out of the default test run: with the backend stand-in serving one account,
 * launches the app as its host would and prints the screen that opened.
 */
public class Start extends AppTest {
    @Test
    public void launchApp() throws Exception {
        SplashActivity splash = launch();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // Read from the intent, because the screen depends on whether a login is stored.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Built from the same intent, so its extras reach the screen.
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("Opened " + opened.getClass().getSimpleName());
    }
}
