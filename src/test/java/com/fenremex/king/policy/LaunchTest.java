/*
 * Checks what the splash screen does on launch: which screen it opens for a new install and for a
 * logged-in user, and which toast it shows when the server fails or the phone is offline.
 */
package com.fenremex.king.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fenremex.king.policy.Activity.Dashboard;
import com.fenremex.king.policy.Activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import unnamed.ApiConfig;
import unnamed.AppPrefs;
import unnamed.SessionStore;

public class LaunchTest extends AppTest {
    @Test
    public void newInstallOpensLogin() throws Exception {
        // The token is static and survives earlier tests, so it is cleared first; a non-null token
        // afterwards shows that the launch stored one from a reply.
        SessionStore.saveToken(null);
        next(launch(), MainActivity.class);
        assertNotNull(SessionStore.getToken());
    }

    @Test
    public void loggedInLaunchRegistersAndOpensDashboard() throws Exception {
        logIn();
        // Blanking the second banner shows that the launch itself wrote the ad settings again,
        // since Backend hands out unit-banner-2 and fb-fullscreen only for register and adconfig.
        AppPrefs.putString(app, AppPrefs.KEY_BANNER_2, "");
        next(launch(), Dashboard.class);
        assertEquals("unit-banner-2", AppPrefs.getString(app, AppPrefs.KEY_BANNER_2, ""));
        assertEquals("fb-fullscreen", AppPrefs.getString(app, AppPrefs.KEY_FB_FULLSCREEN_ID, ""));
    }

    @Test
    public void launchFailuresShowToasts() throws Exception {
        backend.stop();
        launch();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Connection Fail,Please Try again", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        AppPrefs.putBoolean(app, AppPrefs.KEY_LOGGED_IN, true);
        // Settings answers with an empty object and every other path with 500, so the logged-in
        // launch gets past settings and fails on a later request.
        serveInstead(path -> path.equals(ApiConfig.PATH_SETTINGS) ? "{}" : null);
        launch();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Connection Fail,Please Try again", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        goOffline();
        launch();
        // No waitFor is needed, because the offline toast is already there once launch has idled
        // the looper.
        assertEquals("Please Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
    }
}
