/*
 * Runs one ad-watching task: it shows two banners and an interstitial, registers a task with the
 * server, and reports it done after a countdown. onCreate calls startTask, which stores the
 * server's work_id in TaskWorker. When a banner loads, its listener starts a CountDownTimer whose
 * length comes from AppPrefs. When the timer finishes, submitWork posts the work_id with dump1
 * "2". Reply status "1" closes the screen, and "9" requests a new task. Both banner listeners,
 * onBackPressed, onStop and onRestart share countDownTimer and timerrun, so only one countdown is
 * live at a time. Ad unit ids come from the preferences the splash screen fills, and every
 * response stores a new session token.
 */
package com.fenremex.king.policy.Activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.fenremex.king.policy.AppUtils.HomeCustomTextView1;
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
import unnamed.JsonObjectRequest;
import unnamed.NetworkStatus;
import unnamed.TaskWorker;

public class TaskActivity extends AppCompatActivity {

    /**
     * Layout container for the bottom banner, srv3.
     */
    public RelativeLayout bottamAdContainer;
    /**
     * Holds the work_id between the startTask response and submitWork. A submit sent before that
     * response arrives carries whatever getWorkId returns at that moment.
     */
    public TaskWorker taskWorker;
    /**
     * Layout container for the top banner, srv1.
     */
    public RelativeLayout topAdContainer;
    public AdView srv1,srv3;
    public InterstitialAd mInterstitialAd;
    /**
     * Countdown length in milliseconds, read again from AppPrefs each time a timer starts. It
     * defaults to 20000, which gives about 20 one-second ticks.
     */
    public int WaitTime;
    /**
     * Shows the whole seconds left on each tick.
     */
    public HomeCustomTextView1 lblcount;
    /**
     * Stays null until a banner first loads. It is the single timer that both listeners and the
     * lifecycle methods cancel or restart.
     */
    public CountDownTimer countDownTimer = null;
    /**
     * Set on the first tick and cleared in onFinish. While true, banner loads start no new timer,
     * and onRestart restarts the countdown.
     */
    public boolean timerrun = false;
    public RelativeLayout rlmain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_task);
        topAdContainer =  findViewById(R.id.rltopad);
        bottamAdContainer = findViewById(R.id.rlbottamad);
        rlmain = findViewById(R.id.rlmain);
        lblcount = findViewById(R.id.lblcount);

        taskWorker = new TaskWorker(this);
        new MCrypt(this);
        // Started before the ads are set up, so the work_id request is already in flight when a
        // banner can start the countdown.
        startTask();

        // The pinned connection factory is built but not handed to any queue.
        new HurlStack() {
            @Override
            public HttpURLConnection createConnection(URL url) throws IOException {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection(url);
                try {
                    httpsURLConnection.setSSLSocketFactory(getSocketFactory(TaskActivity.this));
                    httpsURLConnection.setHostnameVerifier(getHostnameVerifier(TaskActivity.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return httpsURLConnection;
            }
        };
        srv1 = new AdView(TaskActivity.this);
        srv1.setAdSize(AdSize.BANNER);
        // The top banner uses the second stored banner id, which defaults to an empty string if
        // the splash never stored one.
        srv1.setAdUnitId(AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_BANNER_2, ""));
        srv1.setAdListener(new TopBannerListener());
        srv1.loadAd(new AdRequest.Builder().build());
        topAdContainer.addView(srv1);


        srv3 = new AdView(TaskActivity.this);
        srv3.setAdSize(AdSize.BANNER);
        // The bottom banner uses the third stored banner id.
        srv3.setAdUnitId(AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_BANNER_3, ""));
        srv3.setAdListener(new BottomBannerListener());
        srv3.loadAd(new AdRequest.Builder().build());
        bottamAdContainer.addView(srv3);


        // Interstitial unit id stored by the splash screen. It defaults to an empty string.
        String m_bannerID5 = AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_INTERSTITIAL, "");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(m_bannerID5);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // The interstitial is shown as soon as it loads, reached through the static
                // getInterstitialAd relay.
                if(getInterstitialAd(TaskActivity.this).isLoaded())
                {
                    getInterstitialAd(TaskActivity.this).show();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {}
        });
        // The empty listener makes the root layout clickable, so taps on empty areas are consumed
        // here and do not pass to views behind it.
        rlmain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Cancelling first means onFinish cannot submit the work after the screen has gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }
    /**
     * Starts the shared countdown when the top banner loads, unless one is already ticking. When
     * the countdown finishes it submits the work if the device is online.
     */
    public class TopBannerListener extends AdListener{
        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Log.i("admob","gdgfadload");
            if (timerrun == false) {
                WaitTime = AppPrefs.getInt(TaskActivity.this, AppPrefs.KEY_AD_WAIT_TIME, 20000);
                // Both banners can load before the first tick: the later one replaces the timer,
                // so that only one runs and leaving the screen stops it.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Ticks every 1000 ms, and the label shows millisUntilFinished / 1000 with the
                // fraction dropped. For example, 19500 ms left shows as 19.
                countDownTimer =
                        new CountDownTimer(WaitTime, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                timerrun = true;
                                lblcount.setText(millisUntilFinished / 1000+ "");
                            }

                            @Override
                            public void onFinish() {

                                // Cleared before the submit, so a later banner load can start a
                                // fresh countdown if the task is not closed.
                                timerrun = false;
                                boolean status = NetworkStatus.isOnline(TaskActivity.this);
                                if(status)
                                {
                                    // Sends dump1 "2", where startTask sent "1" for the same
                                    // fields.
                                    submitWorkFor(TaskActivity.this,"2");
                                }
                                else
                                {
                                    Toast.makeText(TaskActivity.this, "Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                                }



                            }
                        };
                countDownTimer.start();
            }

        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            Log.i("admob","openad");
        }
    }


    /**
     * Same logic as TopBannerListener, on the same shared timer and flag, but triggered by the
     * bottom banner and without log lines.
     */
    public class BottomBannerListener extends AdListener {
        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if (timerrun == false) {
                WaitTime = AppPrefs.getInt(TaskActivity.this, AppPrefs.KEY_AD_WAIT_TIME, 20000);
                // Both banners can load before the first tick: the later one replaces the timer,
                // so that only one runs and leaving the screen stops it.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                countDownTimer =
                        new CountDownTimer(WaitTime, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                timerrun = true;
                                lblcount.setText(millisUntilFinished / 1000+ "");
                            }

                            @Override
                            public void onFinish() {

                                timerrun = false;
                                boolean status = NetworkStatus.isOnline(TaskActivity.this);
                                if(status)
                                {
                                    submitWorkFor(TaskActivity.this,"2");
                                }
                                else
                                {
                                    Toast.makeText(TaskActivity.this, "Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                                }



                            }
                        };
                countDownTimer.start();
            }

        }
    }

    @Override
    public void onDestroy() {
        // Both AdViews are released before the activity tears down. They are always non-null here
        // because onCreate assigns them.
        srv1.destroy();
        srv3.destroy();
        super.onDestroy();
    }

    /**
     * Finishes without cancelling the timer or setting a transition. onStop, which runs as the
     * activity stops, then cancels the countdown.
     */
    public void onclick_back(View view) {
        finish();
    }
    /**
     * Static relays used by the anonymous HurlStack and the interstitial listener.
     */
    public static SSLSocketFactory getSocketFactory(TaskActivity taskActivity) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        return taskActivity.createSocketFactory();
    }

    public static HostnameVerifier getHostnameVerifier(TaskActivity taskActivity) {
        return taskActivity.createHostnameVerifier();
    }

    /**
     * Static relay that lets the interstitial's anonymous listener reach mInterstitialAd.
     */
    public static InterstitialAd getInterstitialAd(TaskActivity taskActivity) {
        return taskActivity.mInterstitialAd;
    }

    /**
     * The verifier ignores the requested host and checks the session's certificate against one
     * fixed host name using the platform default verifier.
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
     * Builds a TLS socket factory that trusts only the bundled raw certificate. The certificate is
     * parsed with the "BC" provider, held as alias "ca" in an in-memory BKS keystore, and fed into
     * the default TrustManagerFactory.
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
        // An in-memory keystore must be loaded with nulls before entries can be added.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        TrustManager trustManagers[] = tmf.getTrustManagers();
        trustManagers = createTrustManagers(trustManagers);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        return sslContext.getSocketFactory();
    }

    /**
     * Checks peers against the trust manager built from the bundled certificate.
     */
    public final TrustManager[] createTrustManagers(TrustManager[] trustManagers) {
        // Uses only the first manager from the factory and assumes it is an X509TrustManager.
        final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagers[0];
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

    /**
     * Asks the server for a new task, sending the stored ids, ANDROID_ID, the referral, and fixed
     * "task" and "dump1" values of "1". The reply stores the token and the work_id, and a request
     * failure only shows a toast.
     */
    public final void startTask() {
        RequestQueue mVolleyQueue = QueueProvider.getQueue(this);
        String url = ApiConfig.baseUrl+ApiConfig.PATH_TASK;
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        final Map<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id",AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_USER_ID, ""));
        hashMap.put("unique_id",AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_UNIQUE_ID, ""));
        hashMap.put("task","1");
        hashMap.put("referral", AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_REFERRAL, ""));
        hashMap.put("imei",AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_IMEI, ""));
        hashMap.put("imei1", android_id.toString());
        hashMap.put("dump1","1");
        hashMap.put("app_id",AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_APP_ID, ""));


        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, hashMap,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            JSONObject adata = data.getJSONObject("data");
                            // The value is unused, but reading it makes a reply without a status
                            // throw JSONException. The token and work_id are then not stored.
                            data.getString("status");


                            JSONObject headers=response.getJSONObject("headers");
                            SessionStore.saveToken(headers.getString("rendom"));
                            // data.data.work_id is kept for submitWork. If it is missing, the
                            // exception is only printed and the previous id stays.
                            taskWorker.setWorkId(adata.getString("work_id"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(TaskActivity.this, "Fail", Toast.LENGTH_SHORT).show();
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

    /**
     * Static relay used by both countdown timers to call submitWork.
     */
    public static void submitWorkFor(TaskActivity taskActivity, String dump) {
        taskActivity.submitWork(dump);
    }

    /**
     * Reports the task with the same fields as startTask plus the stored work_id, with dump1 set
     * to the given value. Status "1" shows a toast and closes the screen. Status "9" requests a
     * new task, but the countdown starts again only when a banner reports another load.
     */
    public final void submitWork(String dump) {
        RequestQueue mVolleyQueue = QueueProvider.getQueue(this);
        String url = ApiConfig.baseUrl + ApiConfig.PATH_TASK;
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        final Map<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_USER_ID, ""));
        hashMap.put("unique_id", AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_UNIQUE_ID, ""));
        hashMap.put("task", "1");
        hashMap.put("referral", AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_REFERRAL, ""));
        hashMap.put("imei", AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_IMEI, ""));
        hashMap.put("imei1", android_id.toString());
        hashMap.put("app_id", AppPrefs.getString(TaskActivity.this, AppPrefs.KEY_APP_ID, ""));
        hashMap.put("dump1", dump);
        // The value comes from the last startTask reply that carried a work_id.
        hashMap.put("work_id", taskWorker.getWorkId());


        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, hashMap,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            String Status = data.getString("status");

                            JSONObject headers = response.getJSONObject("headers");
                            SessionStore.saveToken(headers.getString("rendom"));

                            if (Status.equals("1"))
                            {

                                Toast.makeText(TaskActivity.this, "Your Task Complete", Toast.LENGTH_SHORT).show();

                                TaskActivity.this.finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                            else  if (Status.equals("9"))
                            {
                                retryTask(TaskActivity.this);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(TaskActivity.this, "Fail", Toast.LENGTH_SHORT).show();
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

    /**
     * Static relay that starts a new task request when a submit returns status "9".
     */
    public static void retryTask(TaskActivity taskActivity) {
        taskActivity.startTask();
    }
    @Override
    public void onStop() {
        super.onStop();
        // If cancelled mid-countdown, onFinish never runs and timerrun stays true, so that
        // onRestart starts the countdown again.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (timerrun) {
            // start runs the timer from its full length again, not from where it stopped. For
            // example, a 20000 ms countdown stopped with 8 seconds left starts again at about 20
            // seconds.
            countDownTimer.start();
        }
    }

}
