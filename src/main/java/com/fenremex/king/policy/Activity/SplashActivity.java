/*
 * Shows an animated full-screen splash, takes the API base URL from a native library, and after a
 * fixed delay takes the device through a settings request and then, for a logged-in user, a
 * registration request. Control runs from onCreate to a delayed Runnable, then to requestSettings,
 * which opens MainActivity or calls registerUser, which opens Dashboard. Both responses store the
 * "rendom" header value through SessionStore before acting on it, so the token always comes from
 * the latest reply. registerUser decrypts ad unit ids with MCrypt and writes them to AppPrefs,
 * where the task screen reads them. The certificate helpers build a TLS socket factory that trusts
 * one certificate bundled as a raw resource.
 */
package com.fenremex.king.policy.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.google.android.gms.ads.MobileAds;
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

import unnamed.AppPrefs;
import unnamed.SessionStore;
import unnamed.ApiConfig;
import unnamed.QueueProvider;
import unnamed.AppInitializer;
import unnamed.JsonObjectRequest;
import unnamed.NetworkStatus;

public class SplashActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before the network check and settings request, so the splash animation
     * runs for 3 seconds first. It is public, static and not final, so other code can change it
     * before onCreate posts the Runnable.
     */
    public static int SPLASH_TIME_OUT = 3000;
    /**
     * Null until registerUser runs, which creates a fresh instance each time. The response
     * listener reads this field to decrypt the ad ids.
     */
    public MCrypt crypt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        startAnimations();
        AppInitializer.init(SplashActivity.this);
        // Every request builds its URL by joining this base with a path constant, so it must be
        // set before the delayed Runnable fires. The static initializer has already loaded the
        // "keys" library, so the native call can resolve.
        ApiConfig.baseUrl=new String(gethosturl());
       // The pinned connection factory is built but not handed to any queue.
       new HurlStack() {
           @Override
           public HttpURLConnection createConnection(URL url) throws IOException {
               // The cast assumes an https URL. For a plain http URL it throws, and that happens
               // outside the try block.
               HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection(url);
               try {
                   // Any failure while building the factory or verifier is only printed. The
                   // connection is then returned with the platform's default TLS settings.
                   httpsURLConnection.setSSLSocketFactory(getSocketFactory(SplashActivity.this));
                   httpsURLConnection.setHostnameVerifier(getHostnameVerifier(SplashActivity.this));
               } catch (Exception e) {
                   e.printStackTrace();
               }
               return httpsURLConnection;
           }
       };

        // The Handler uses the main thread's looper, so run executes on the UI thread after
        // SPLASH_TIME_OUT. When offline it only shows a toast and schedules no retry, so the
        // splash stays on screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                boolean status = NetworkStatus.isOnline(SplashActivity.this);
                if(status)
                {
                    launchConfigRequest(SplashActivity.this);
                }
                else
                {
                    Toast.makeText(SplashActivity.this,"Please Check Your Internet Connection",Toast.LENGTH_SHORT).show();
                }
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * Static relay that just calls requestSettings on the given activity.
     */
    public static void launchConfigRequest(SplashActivity splashActivity) {
        splashActivity.requestSettings();
    }

    /**
     * The container fades using the alpha animation. The image and the text share one translate
     * Animation instance, so they move in step. reset rewinds each animation before it starts.
     */
    public final void startAnimations() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
        anim.reset();
        LinearLayout l = findViewById(R.id.lin_lay);
        l.clearAnimation();
        l.startAnimation(anim);
        anim = AnimationUtils.loadAnimation(this, R.anim.translate);
        anim.reset();
        ImageView iv = findViewById(R.id.image);
        iv.clearAnimation();
        iv.startAnimation(anim);
        TextView tv = findViewById(R.id.text);
        tv.clearAnimation();
        tv.startAnimation(anim);
    }


    /**
     * Posts the stored ids plus the device's ANDROID_ID. Status "1" stores the seven decrypted ad
     * values, initializes MobileAds and replaces the splash with Dashboard. Status "9" calls
     * registerUser again, with no limit on repeats. Any other status does nothing, so the splash
     * stays. Parse or decrypt failures show a toast.
     */
    public final void registerUser() {
         crypt = new MCrypt(this);
        RequestQueue mVolleyQueue = QueueProvider.getQueue(this);
        String url = ApiConfig.baseUrl + ApiConfig.PATH_REGISTER;
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        final Map<String, String> hashMap = new HashMap<>();
        // Missing preferences are sent as empty strings rather than left out.
        hashMap.put("user_id", AppPrefs.getString(SplashActivity.this, AppPrefs.KEY_USER_ID, ""));
        hashMap.put("unique_id", AppPrefs.getString(SplashActivity.this, AppPrefs.KEY_UNIQUE_ID, ""));
        hashMap.put("imei", AppPrefs.getString(SplashActivity.this, AppPrefs.KEY_IMEI, ""));
        hashMap.put("imei1", android_id.toString());
        hashMap.put("app_id", AppPrefs.getString(SplashActivity.this, AppPrefs.KEY_APP_ID, ""));

        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, hashMap,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            String Status=data.getString("status");
                            JSONObject headers=response.getJSONObject("headers");
                            // The token is saved before the status is checked, so it is stored
                            // whatever the status is, including just before a "9" retry.
                            SessionStore.saveToken(headers.getString("rendom"));
                            if(Status.equals("1"))
                            {
                                JSONObject json=data.getJSONObject("ads");
                                // If any decrypt call throws, the generic catch shows a toast.
                                // Values already written stay in AppPrefs, and Dashboard is not
                                // opened.
                                AppPrefs.putString(SplashActivity.this, AppPrefs.KEY_BANNER_1, ""+new String(crypt.decrypt(json.getString("banner"))));
                                AppPrefs.putString(SplashActivity.this, AppPrefs.KEY_BANNER_2, ""+new String(crypt.decrypt(json.getString("banner2"))));
                                AppPrefs.putString(SplashActivity.this, AppPrefs.KEY_BANNER_3, ""+new String(crypt.decrypt(json.getString("banner3"))));
                                AppPrefs.putString(SplashActivity.this, AppPrefs.KEY_INTERSTITIAL, ""+new String(crypt.decrypt(json.getString("interstrial"))));
                                AppPrefs.putString(SplashActivity.this, AppPrefs.KEY_MAX_SIZE, ""+new String(crypt.decrypt(json.getString("max_size"))));
                                AppPrefs.putString(SplashActivity.this, AppPrefs.KEY_FB_BANNER_ID, ""+new String(crypt.decrypt(json.getString("fb_bannerid"))));
                                AppPrefs.putString(SplashActivity.this, AppPrefs.KEY_FB_FULLSCREEN_ID, ""+new String(crypt.decrypt(json.getString("fb_fullscreenid"))));
                                // The decrypted fb_bannerid value is passed as the second argument
                                // to MobileAds.initialize.
                                MobileAds.initialize(SplashActivity.this, ""+new String(crypt.decrypt(json.getString("fb_bannerid"))));
                                Intent mainIntent = new Intent(SplashActivity.this, Dashboard.class);
                                SplashActivity.this.startActivity(mainIntent);
                                // finish comes before overridePendingTransition, so the slide
                                // animation applies to the switch to Dashboard.
                                SplashActivity.this.finish();
                                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

                            }
                            else if (Status.equals("9"))
                            {
                                retryRegister(SplashActivity.this);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(SplashActivity.this,"Connection Fail,Please Try again",Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SplashActivity.this,"Connection Fail,Please Try again",Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener()

        {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SplashActivity.this,"Connection Fail,Please Try again",Toast.LENGTH_LONG).show();
            }
        }

        );


        // Caching is off, so every call reaches the server. The retry policy uses a 5000 ms
        // timeout with Volley's default retry count and backoff multiplier.
        jsonObjReq.setShouldCache(false);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        mVolleyQueue.add(jsonObjReq);

    }

    public static void retryRegister(SplashActivity splashActivity) {
        // Static relay used by the settings response and by status "9" to run registerUser again.
        splashActivity.registerUser();
    }

    /**
     * Posts an empty body and stores the returned token. If SessionStore then has a token, a user
     * who is not logged in goes to MainActivity, and a logged-in user who is online goes on to
     * registerUser. Only JSONException is caught, and it shows a toast.
     */
    public final void requestSettings() {
        RequestQueue mVolleyQueue = QueueProvider.getQueue(this);
        String url = ApiConfig.baseUrl + ApiConfig.PATH_SETTINGS;
        HashMap<String, String> hashMap = new HashMap<>();
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, hashMap,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject headers=response.getJSONObject("headers");
                           SessionStore.saveToken(headers.getString("rendom"));
                            // This check runs right after saveToken, so the branch depends on what
                            // SessionStore holds after storing the header value.
                            if(SessionStore.getToken()!=null)
                            {
                                if(!AppPrefs.getBoolean(SplashActivity.this, AppPrefs.KEY_LOGGED_IN, false))
                                {
                                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                    SplashActivity.this.finish();
                                    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                                }
                                else
                                {

                                    // Connectivity is checked again because registration is a
                                    // second network round trip.
                                    boolean status = NetworkStatus.isOnline(SplashActivity.this);
                                    if(status)
                                    {
                                        retryRegister(SplashActivity.this);
                                    }
                                    else
                                    {
                                        Toast.makeText(SplashActivity.this,"Check Your Internet Connection",Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }

                        } catch (JSONException e) {
                            Toast.makeText(SplashActivity.this,"Connection Fail,Please Try again",Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Toast.makeText(SplashActivity.this,"Connection Fail,Please Try again",Toast.LENGTH_LONG).show();
            }
        }

        );

        jsonObjReq.setShouldCache(false);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        mVolleyQueue.add(jsonObjReq);
    }
    static {

        // Runs once when the class loads, before any instance exists, so the native gethosturl has
        // its library bound before onCreate calls it.
        System.loadLibrary("keys");
    }
    /**
     * Implemented in the native "keys" library and returns the API base URL.
     */
    public native String gethosturl();

    /**
     * Static relay used by the anonymous HurlStack.
     */
    public static SSLSocketFactory getSocketFactory(SplashActivity splashActivity) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        return splashActivity.createSocketFactory();
    }

    /**
     * Static relay to createHostnameVerifier for the anonymous HurlStack.
     */
    public static HostnameVerifier getHostnameVerifier(SplashActivity splashActivity) {
        return splashActivity.createHostnameVerifier();
    }

    /**
     * The returned verifier ignores the requested host s. Instead it asks the platform's default
     * verifier whether the session's certificate matches one fixed host name.
     */
    public final HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                return hostnameVerifier.verify("selfsigned.cloudwaysapps.com", sslSession);
            }
        };
    }

    /**
     * Parses the bundled X.509 certificate with the "BC" provider and stores it under alias "ca"
     * in an in-memory BKS keystore. It then builds the default TrustManagerFactory from that
     * keystore, wraps the resulting managers, and returns a TLS socket factory that trusts that
     * certificate.
     */
    public final SSLSocketFactory createSocketFactory() throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {

        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X.509", "BC");
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        InputStream caInput = getResources().openRawResource(R.raw.my_cert);
        Certificate ca = cf.generateCertificate(caInput);
        caInput.close();

        KeyStore keyStore = KeyStore.getInstance("BKS");
        // Loading with null input and password creates an empty keystore. setCertificateEntry
        // throws KeyStoreException on a keystore that was never loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        TrustManager trustManagers[] = tmf.getTrustManagers();
        trustManagers = createTrustManagers(trustManagers);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // With null key managers the client offers no certificate of its own. With a null
        // SecureRandom the default source is used.
        sslContext.init(null, trustManagers, null);
        return sslContext.getSocketFactory();
    }

    /**
     * Checks peers against the trust manager built from the bundled certificate.
     */
    public final TrustManager[] createTrustManagers(TrustManager[] trustManagers) {
        // Only the first manager is used, and it is assumed to be an X509TrustManager.
        final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagers[0];
        // The wrapper forwards all three calls unchanged, so it accepts and rejects exactly what
        // the delegate does.
        TrustManager[] wrappedTrustManagers = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                        defaultTrustManager.checkClientTrusted(x509Certificates, authType);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                        defaultTrustManager.checkServerTrusted(x509Certificates, authType);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return defaultTrustManager.getAcceptedIssuers();
                    }
                }
        };
        return wrappedTrustManagers;
    }

}
