/*
 * Runs the login screen. It validates the two input fields, then posts the credentials and device
 * identifiers to the login endpoint. On a status "1" reply it decrypts the returned user fields
 * into AppPrefs and chains a second POST for ad configuration, whose decrypted reply fills more
 * AppPrefs keys, sets the logged-in flag and opens Dashboard; other statuses end in a toast. Both
 * requests go through the shared Volley queue, save the "rendom" header value through
 * SessionStore, and dismiss the one progressDialog field on each path that ends the flow. The
 * remaining helpers build an SSL socket factory and hostname verifier from a certificate bundled
 * as a raw resource, which a HurlStack subclass installs on each connection.
 */
package com.fenremex.king.policy.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.fenremex.king.policy.MCrypt;
import com.fenremex.king.policy.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppInitializer;
import unnamed.ApiConfig;
import unnamed.AppPrefs;
import unnamed.JsonObjectRequest;
import unnamed.NetworkStatus;
import unnamed.PermissionChecker;
import unnamed.QueueProvider;
import unnamed.SessionStore;

public class MainActivity extends AppCompatActivity {

    /**
     * ed_mob takes either an email or a mobile number; both fields are read only when Login runs.
     */
    public EditText ed_pass,ed_mob;
    /**
     * Decrypts every encrypted string in both responses, so it must be built in onCreate before
     * any request can complete.
     */
    public MCrypt crypt;

    /**
     * A new dialog is created on each submit, and both requests' callbacks dismiss whichever one
     * is current.
     */
    public ProgressDialog progressDialog;
    /**
     * Passed to requestPermissions along with request code 1234.
     */
    public String[] permissions = {Manifest.permission.READ_PHONE_STATE};
    /**
     * Stays "" when no device id is available; it is stored under KEY_IMEI after a successful
     * login, and requestAdConfig reads it back from there.
     */
    public String imei="";

    public String androidId="";
    /**
     * A fresh random UUID on each loginUser call; that one value is sent with the login, stored
     * under KEY_APP_ID, then sent again with the ad-config request.
     */
    public String appId="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so the first layout already covers the
        // status bar area.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        AppInitializer.init(this);
        // Asking at launch means loginUser normally finds the permission already granted when the
        // user submits.
        requestPhonePermission();

        crypt =new MCrypt(this);
        // Gives each connection the bundled-certificate socket factory and the fixed-name hostname
        // verifier; if building either throws, the trace is printed and the connection keeps its
        // defaults.
        class MyUrlConnectionFactory extends HurlStack {
            @Override
            public HttpURLConnection createConnection(URL url) throws IOException {
                HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);
                try {

                    connection.setSSLSocketFactory(getSslSocketFactory(MainActivity.this));
                    connection.setHostnameVerifier(getHostnameVerifier(MainActivity.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return connection;
            }


        }

        HurlStack urlConnectionFactory = new MyUrlConnectionFactory();

        Button button_register = findViewById(R.id.txt_register);
        // Login dereferences these views, so they must be looked up here before any click can
        // arrive.
        ed_mob=findViewById(R.id.ed_mob);
        ed_pass=findViewById(R.id.ed_pass);
    }

    /**
     * Click handler bound by its View parameter; the request starts only when both fields are
     * non-blank and the device is online.
     */
    public void Login(View view) {
        // Trimming makes whitespace-only input count as empty, although loginUser later sends the
        // untrimmed text.
        if (ed_mob.getText().toString().trim().equals("")) {
            ed_mob.setError("Please Enter Email OR Mobile Number");
            ed_mob.requestFocus();
        } else if (ed_pass.getText().toString().trim().equals("")) {
            ed_pass.setError("Please Enter Password");
            ed_pass.requestFocus();
        } else {
            // Non-cancelable, so the user cannot dismiss it and resubmit while a request is in
            // flight.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Please Wait....");
            progressDialog.show();
            if (NetworkStatus.isOnline(this)) {
                loginUser();
            } else {
                // The dialog is shown before the network check, so the offline branch must dismiss
                // it again.
                progressDialog.dismiss();
                Toast.makeText(this, "Check Your Internet Connection", Toast.LENGTH_SHORT).show();
            }

        }

    }

    public void SignUp(View view) {
        Intent i = new Intent(MainActivity.this, SignUpActivity.class);
        startActivity(i);
    }

    /**
     * Closes this activity and every activity below it in the same task.
     */
    public void back(View view) {
        finishAffinity();
    }



    @SuppressLint("InlinedApi")
    public final void requestPhonePermission() {
        int simpermission = PermissionChecker
                .check(this, Manifest.permission.READ_PHONE_STATE);
        // Asks only when the permission is missing; 1234 is the request code the permission result
        // will carry.
        if (simpermission != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(permissions, 1234);
        }
    }



    /**
     * Sends user_id, unique_id and imei read from AppPrefs, which loginUser's success path writes
     * just before calling this; called any other way, those values are whatever was stored before,
     * or "".
     */
    public final void requestAdConfig() {
        RequestQueue requestQueue = QueueProvider.getQueue(MainActivity.this);
        String url = ApiConfig.baseUrl + ApiConfig.PATH_AD_CONFIG;

        // Read fresh here rather than from the androidId field, so it does not depend on loginUser
        // having run.
        String androidId2 = android.provider.Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Map<String, String> params = new HashMap();
        params.put("user_id", AppPrefs.getString(MainActivity.this, AppPrefs.KEY_USER_ID,""));
        params.put("unique_id", AppPrefs.getString(MainActivity.this, AppPrefs.KEY_UNIQUE_ID,""));
        params.put("imei", AppPrefs.getString(MainActivity.this, AppPrefs.KEY_IMEI,""));
        params.put("imei1", androidId2.toString());
        params.put("app_id", appId.toString());



        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.POST
                , url, params
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject dataObj = response.getJSONObject("data");
                    String imei_status = dataObj.getString("status");

                    // The header token is saved before the status is checked, so it is stored even
                    // when the reply is a failure.
                    String rand = response.getJSONObject("headers").getString("rendom");
                    SessionStore.saveToken(rand);
                    // "1" stores the ads and navigates, "9" sends this same request again, and any
                    // other value shows a failure toast.
                    if (imei_status.equals("1")) {

                        JSONObject ads = dataObj.getJSONObject("ads");
                        // The seven ad fields are decrypted and stored one by one; if any decrypt
                        // throws, the earlier ones stay written and the generic catch below runs
                        // without setting the logged-in flag.
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_BANNER_1
                                ,""+ new String(crypt.decrypt(ads.getString("banner"))));
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_BANNER_2
                                ,""+ new String(crypt.decrypt(ads.getString("banner2"))));
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_BANNER_3
                                ,""+ new String(crypt.decrypt(ads.getString("banner3"))));
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_INTERSTITIAL
                                ,""+ new String(crypt.decrypt(ads.getString("interstrial"))));
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_MAX_SIZE
                                ,""+ new String(crypt.decrypt(ads.getString("max_size"))));
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_FB_BANNER_ID
                                ,""+ new String(crypt.decrypt(ads.getString("fb_bannerid"))));
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_FB_FULLSCREEN_ID
                                ,""+ new String(crypt.decrypt(ads.getString("fb_fullscreenid"))));
                        progressDialog.dismiss();

                        // Set only after all seven ad values were stored without an exception.
                        AppPrefs.putBoolean(MainActivity.this, AppPrefs.KEY_LOGGED_IN
                                ,true);


                        Intent intent=new Intent(MainActivity.this,Dashboard.class);
                        startActivity(intent);
                        finish();
                        // Applied right after startActivity and finish so Dashboard slides in from
                        // the right.
                        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                    } else if (imei_status.equals("9")) {
                        progressDialog.dismiss();
                        // Builds and queues a new request, rereading AppPrefs, after the dialog
                        // has already been dismissed.
                        requestAdConfig();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this, "Fail to Login Try again", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(MainActivity.this, "Try Again...", Toast.LENGTH_SHORT).show();
                }catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(MainActivity.this, "Try Again...", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, "Try Again...", Toast.LENGTH_SHORT).show();
            }
        });

        jsObjRequest.setShouldCache(false);
        // 5000 ms initial timeout; with Volley's default single retry and multiplier 1, the retry
        // waits 5000 + 5000 × 1 = 10000 ms.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsObjRequest);

    }

    public final void loginUser() {
        RequestQueue requestQueue = QueueProvider.getQueue(MainActivity.this);
        String url = ApiConfig.baseUrl + ApiConfig.PATH_LOGIN;

        TelephonyManager telephonyManager =
                (TelephonyManager)  getSystemService(Context.TELEPHONY_SERVICE);
        // Checked again because the user may have denied the request made at launch; on denial no
        // request is sent and permission is asked for once more.
        if (PermissionChecker
                .check(this,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            progressDialog.dismiss();
            requestPhonePermission();
            return;
        }
        try {
            imei=telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            // Android 10 and later refuse the device id to apps like this one.
        }
        // getDeviceId can return null when no id is available, and an empty string keeps later
        // toString and concatenation calls from failing.
        if (imei == null) {
            imei = "";
        }


        androidId = android.provider.Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        appId= UUID.randomUUID().toString();


        Map<String, String> params = new HashMap();

        // The "email" key carries whatever was typed, whether email or mobile, without trimming.
        params.put("email", ed_mob.getText().toString());
        params.put("password", ed_pass.getText().toString());
        params.put("imei", imei.toString());
        params.put("imei1", androidId.toString());
        params.put("app_id", appId.toString());



        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                url, params
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject dataObj = response.getJSONObject("data");
                            String imei_status = dataObj.getString("status");
                    
                    String rand = response.getJSONObject("headers").getString("rendom");
                    SessionStore.saveToken(rand);
                    // Read before branching, so a reply without "message" goes to the
                    // JSONException path even when the status is "1".
                    String msg = dataObj.getString("message");
                    if (imei_status.equals("1")) {

                        JSONObject user_data = dataObj.getJSONObject("user_data");
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_USER_ID
                                ,""+ new String(crypt.decrypt(user_data.getString("user_id"))));
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_UNIQUE_ID
                                ,""+ new String(crypt.decrypt(user_data.getString("unique_id"))));
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_MOBILE
                                ,""+ new String(crypt.decrypt(user_data.getString("mobile"))));
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_USERNAME
                                ,""+ new String(crypt.decrypt(user_data.getString("username"))));
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_REFERRAL
                                ,""+ new String(crypt.decrypt(user_data.getString("referral"))));
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_REFERRAL_KEY
                                ,""+ new String(crypt.decrypt(user_data.getString("refferal_key"))));
                        // getAppId returns the UUID generated at the start of this call, the same
                        // one sent in the "app_id" parameter.
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_APP_ID
                                ,""+ getAppId(MainActivity.this));
                        // Stored so requestAdConfig can send the same imei value.
                        AppPrefs.putString(MainActivity.this, AppPrefs.KEY_IMEI
                                ,""+ imei);
                        // The dialog stays visible here; the ad-config callbacks dismiss it when
                        // that second request ends.
                        loadAdConfig(MainActivity.this);

                    } else if (imei_status.equals("9")) {
                        // Unlike requestAdConfig, a "9" here does not retry the request; it only
                        // shows a toast.
                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this, "Fail,Please Try Again", Toast.LENGTH_SHORT).show();
                    } else {
                        progressDialog.dismiss();
                        // The server's message is both logged and shown to the user.
                        Log.e("Tag1--->",msg);
                        Toast.makeText(MainActivity.this, ""+msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(MainActivity.this, "Try Again...", Toast.LENGTH_SHORT).show();
                }catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(MainActivity.this, "Try Again...", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, "Try Again...", Toast.LENGTH_SHORT).show();
            }
        });

        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsObjRequest);

    }

    /**
     * Static entry point that runs requestAdConfig on the given activity.
     */
    public static void loadAdConfig(MainActivity mainActivity) {
        mainActivity.requestAdConfig();
    }



    /**
     * Static wrapper used by the HurlStack subclass; it rebuilds the factory each time, reading
     * the raw certificate again.
     */
    public static SSLSocketFactory getSslSocketFactory(MainActivity mainActivity) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {

        return mainActivity.createSslSocketFactory();
    }

    public static HostnameVerifier getHostnameVerifier(MainActivity mainActivity) {
        return mainActivity.createHostnameVerifier();
    }

    /**
     * Wraps the platform default verifier, so its name-matching rules are applied to the session's
     * peer certificate.
     */
    public final HostnameVerifier createHostnameVerifier() {
        // use the default one, checked against the certificate's fixed host name
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv =
                        HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify("selfsigned.cloudwaysapps.com", session);
            }
        };

        return hostnameVerifier;
    }

    /**
     * Builds a TLS socket factory whose trust anchors come only from the bundled certificate,
     * passed through wrapTrustManagers.
     */
    public final SSLSocketFactory createSslSocketFactory() throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        CertificateFactory cf = null;
        try {
            // Asks specifically for the Bouncy Castle provider for X.509 parsing.
            cf = CertificateFactory.getInstance("X.509", "BC");
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        InputStream caInput = getResources().openRawResource(R.raw.my_cert); // this cert file stored in \app\src\main\res\raw folder path

        // Parses exactly one certificate from the resource stream; the stream is closed only after
        // parsing succeeds.
        Certificate ca = cf.generateCertificate(caInput);
        caInput.close();

        KeyStore keyStore = KeyStore.getInstance("BKS");
        // load(null, null) initialises an empty keystore, which has to happen before
        // setCertificateEntry will accept an entry.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising from this keystore makes the bundled certificate the only trust anchor, so
        // server chains must lead to it.
        tmf.init(keyStore);

        TrustManager[] wrappedTrustManagers = wrapTrustManagers(tmf.getTrustManagers());

        // Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; null randomness lets the
        // platform pick its default source.
        context.init(null, wrappedTrustManagers, null);

        return context.getSocketFactory();// here returns SSLSocketFactory object
    }

    /**
     * Returns a one-element array holding a delegating X509TrustManager built from the first entry
     * of the given array.
     */
    public final TrustManager[] wrapTrustManagers(TrustManager[] trustManagers) {
        // only the first trust manager is wrapped; it is expected to be an X509TrustManager

        final X509TrustManager originalTrustManager = (X509TrustManager) trustManagers[0];

        return new TrustManager[]{new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                try {
                    if ((chain != null) && (chain.length > 0)) {
                        chain[0].checkValidity();
                    } else {
                        originalTrustManager.checkClientTrusted(chain, authType);
                    }
                } catch (CertificateException e) {
                    Log.w("checkClientTrusted", e.toString());
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Checks the leaf certificate's validity dates first and throws if it is expired
                // or not yet valid, then lets the original manager verify the chain against the
                // bundled certificate.
                if ((chain != null) && (chain.length > 0)) {
                    chain[0].checkValidity();
                }
                originalTrustManager.checkServerTrusted(chain, authType);

            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Reports the bundled certificate's issuers, as the original trust manager does.
                return originalTrustManager.getAcceptedIssuers();
            }
        }};
    }

    /**
     * Static accessor for the appId field, which stays "" until loginUser has run.
     */
    public static String getAppId(MainActivity mainActivity) {
        return mainActivity.appId;
    }

}
