// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): a banner view that shows
// nothing; a load answers as AdListener.answerLoad says.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The size is ignored here; the real AdView keeps it.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdListener.answerLoad(adUnitId, () -> adListener, () -> { });
    }

    public void destroy() {
    }
}
