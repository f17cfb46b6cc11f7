// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the ad callbacks, all empty.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.function.Supplier;

public class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    /**
     * Answers a load later on the main looper, as the real service does: an ad with a unit id
     * loads, an empty unit id fails. The listener is the one set when the answer arrives.
     */
    static void answerLoad(String adUnitId, Supplier<AdListener> listener, Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener current = listener.get();
            if (TextUtils.isEmpty(adUnitId)) {
                if (current != null) {
                    current.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
                return;
            }
            onLoaded.run();
            if (current != null) {
                current.onAdLoaded();
            }
        });
    }
}
