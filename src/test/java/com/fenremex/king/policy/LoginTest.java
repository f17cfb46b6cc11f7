package com.fenremex.king.policy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.TelephonyManager;

import com.fenremex.king.policy.Activity.Dashboard;
import com.fenremex.king.policy.Activity.MainActivity;
import com.fenremex.king.policy.Activity.SignUpActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ApiConfig;
import unnamed.AppPrefs;

public class LoginTest extends AppTest {
    @Test
    public void loginStoresUserAndAdsAndOpensDashboard() throws Exception {
        logIn();
        assertTrue(AppPrefs.getBoolean(app, AppPrefs.KEY_LOGGED_IN, false));
        // Backend numbers its accounts from 1 and sends these values encrypted, so these checks
        // also show that MCrypt decrypts them.
        assertEquals("1", AppPrefs.getString(app, AppPrefs.KEY_USER_ID, ""));
        assertEquals(MOBILE, AppPrefs.getString(app, AppPrefs.KEY_MOBILE, ""));
        assertEquals("ann", AppPrefs.getString(app, AppPrefs.KEY_USERNAME, ""));
        assertEquals(IMEI, AppPrefs.getString(app, AppPrefs.KEY_IMEI, ""));
        // Backend's replies hold no app_id; 36 is the length of a UUID in its usual text form.
        assertEquals(36, AppPrefs.getString(app, AppPrefs.KEY_APP_ID, "").length());
        // Backend names this ad "interstrial", and the app stores it under KEY_INTERSTITIAL.
        assertEquals("unit-interstitial", AppPrefs.getString(app, AppPrefs.KEY_INTERSTITIAL, ""));
    }

    @Test
    public void asksForPhoneStateOnOpen() {
        // setupActivity is used without loginScreen, so no permission has been granted and the
        // screen must ask for it.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // The test pins the request code the screen passes with its request.
        assertEquals(1234, request.requestCode);
    }

    @Test
    public void signUpOpensSignUpAndBackClosesApp() throws Exception {
        MainActivity main = loginScreen();
        main.findViewById(R.id.txt_register).performClick();
        next(main, SignUpActivity.class);
        // Back on the login screen finishes it rather than returning to the splash.
        main.findViewById(R.id.btn_back).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void emptyFieldsShowErrorsAndSendNothing() throws Exception {
        MainActivity main = loginScreen();
        // A lone space fails the check just as an empty field would.
        logIn(main, " ", PASSWORD);
        assertNotNull(main.ed_mob.getError());
        logIn(main, EMAIL, "");
        assertNotNull(main.ed_pass.getError());
        // Every sent login in these tests shows a progress dialog, so having none shows that
        // neither click sent a request.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginFailuresShowToasts() throws Exception {
        MainActivity main = loginScreen();
        // MOBILE works as a login name; Backend answers status 0 with this message, and the app
        // shows it.
        logIn(main, MOBILE, "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

        backend.stop();
        ShadowToast.reset();
        // A stopped server gives a connection error, whose toast differs from the wrong-password
        // one.
        logIn(main, EMAIL, PASSWORD);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Try Again...", ShadowToast.getTextOfLatestToast());

        goOffline();
        // This toast is checked at once, with no waitFor; after all three failures the user must
        // still be logged out.
        logIn(main, EMAIL, PASSWORD);
        assertEquals("Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPrefs.getBoolean(app, AppPrefs.KEY_LOGGED_IN, false));
    }

    @Test
    public void loginWithoutDeviceIdOpensDashboard() throws Exception {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // A null device ID must not block the login; the app then stores an empty IMEI.
        shadowOf(telephony).setDeviceId(null);
        logIn();
        assertEquals("", AppPrefs.getString(app, AppPrefs.KEY_IMEI, null));
        // Then the shadow refuses device-ID reads altogether, and a fresh login screen must still
        // reach Dashboard.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        logIn(main, EMAIL, PASSWORD);
        next(main, Dashboard.class);
    }

    @Test
    public void badRepliesEndTheWait() throws Exception {
        MainActivity main = loginScreen();
        // An array lets the lambda below read whatever reply the test last put here; the first
        // reply is status 1 with no user_data.
        String[] login = {"{\"status\":\"1\",\"message\":\"\"}"};
        // Every other path answers a bare status 1 with no other fields.
        serveInstead(path -> path.equals(ApiConfig.PATH_LOGIN) ? login[0] : "{\"status\":\"1\"}");
        logIn(main, EMAIL, PASSWORD);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The progress dialog must be dismissed even though the reply could not be used.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        JSONObject user = new JSONObject();
        for (String field : new String[]{"user_id", "unique_id", "mobile", "username", "referral", "refferal_key"}) {
            // 32 hex digits make 16 bytes, one whole AES block, so MCrypt accepts the length;
            // these are not values Backend encrypted.
            user.put(field, "0".repeat(32));
        }
        login[0] = new JSONObject(login[0]).put("user_data", user).toString();
        ShadowToast.reset();
        logIn(main, EMAIL, PASSWORD);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Although the status is 1, this user data must not leave the user logged in.
        assertFalse(AppPrefs.getBoolean(app, AppPrefs.KEY_LOGGED_IN, false));
    }
}
