/*
 * Base for the Robolectric app tests. Before each test it starts a Backend with one account on the
 * port named by the backend.port system property, and gives the emulated phone a device ID and an
 * ANDROID_ID; after each test it stops whatever server ran. Subclasses walk the app's screens with
 * launch, next, loginScreen and logIn, and force failures with serveInstead or goOffline. Volley
 * replies arrive on network threads and are posted to the main looper, which Robolectric runs only
 * when a test idles it; waitFor bridges the two.
 */
package com.fenremex.king.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fenremex.king.policy.Activity.Dashboard;
import com.fenremex.king.policy.Activity.MainActivity;
import com.fenremex.king.policy.Activity.SplashActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import backend.Backend;

/**
 * Starts the backend stand-in with one account and plays the device's part, as a phone has its
 * IMEI and ANDROID_ID; the helpers go through the app as it joins its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The account's fields in Backend's order: email, mobile, username, password; Backend accepts
     * either EMAIL or MOBILE as the login name.
     */
    protected static final String EMAIL = "ann@example.com";
    protected static final String MOBILE = "9876543210";
    protected static final String PASSWORD = "secret1";
    /**
     * The device ID the telephony shadow reports; LoginTest expects the login to store it under
     * KEY_IMEI.
     */
    protected static final String IMEI = "356938035643809";

    protected Application app;
    protected Backend backend;
    private HttpServer faultyServer;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Integer.getInteger returns null when backend.port is unset, and unboxing that null
        // throws NullPointerException. Key and IV come from the app's own resources, so the
        // server's ciphertext decrypts with MCrypt.
        backend = new Backend(Integer.getInteger("backend.port"), app.getString(R.string.mcrypt_key),
                app.getString(R.string.mcrypt_iv), new String[]{EMAIL, MOBILE, "ann", PASSWORD});
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Only serveInstead sets faultyServer, so in most tests it stays null.
        if (faultyServer != null) {
            faultyServer.stop(0);
        }
    }

    /** Stops the backend and answers in its place with the body replies gives for a path, or 500 for null. */
    protected void serveInstead(Function<String, String> replies) throws IOException {
        // The backend must stop first because the replacement binds the same port; each path
        // reaches replies without its leading slash, so "/login" calls replies.apply("login").
        backend.stop();
        faultyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("backend.port")), 0);
        faultyServer.createContext("/", exchange -> {
            String reply = replies.apply(exchange.getRequestURI().getPath().substring(1));
            // Every reply, the 500 included, carries a rendom header as the backend's replies do,
            // so only the status or body differs.
            exchange.getResponseHeaders().set("rendom", "token");
            if (reply == null) {
                // A length of -1 tells HttpServer to send no body.
                exchange.sendResponseHeaders(500, -1);
            } else {
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        faultyServer.start();
    }

    protected void goOffline() {
        // With no active network, NetworkStatus.isOnline returns false, so the app's online checks
        // fail even while the server runs.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until done holds, while replies arrive from the network threads. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The limit is ten seconds of wall time, and the assertion fails the test on the first
        // check past it. The sleep lets network threads post their replies, and idling the looper
        // then runs them.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the launcher screen and lets its delay pass. */
    protected static SplashActivity launch() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Fake time is advanced by SPLASH_TIME_OUT in one step, so the test does not wait out the
        // delay in real time.
        ShadowLooper.idleMainLooper(SplashActivity.SPLASH_TIME_OUT, TimeUnit.MILLISECONDS);
        return splash;
    }

    /** Waits until from starts an activity, checks that it is type and opens it. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // Peeking leaves the intent in place for getNextStartedActivity to take; the class-name
        // check fails the test when a different screen opened.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the returned screen is
        // ready to be clicked.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A new install's way to the login screen, with READ_PHONE_STATE granted. */
    protected MainActivity loginScreen() throws InterruptedException {
        // The grant comes before launch so that every screen opened afterwards already sees the
        // permission held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return next(launch(), MainActivity.class);
    }

    protected static void logIn(MainActivity main, String user, String password) {
        // Fills both fields and clicks login without waiting; callers follow with next or waitFor
        // to see the outcome.
        main.ed_mob.setText(user);
        main.ed_pass.setText(password);
        main.findViewById(R.id.btn_login).performClick();
    }

    protected Dashboard logIn() throws InterruptedException {
        MainActivity main = loginScreen();
        logIn(main, EMAIL, PASSWORD);
        return next(main, Dashboard.class);
    }
}
