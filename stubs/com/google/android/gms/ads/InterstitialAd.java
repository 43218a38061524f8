/* Stand-in for Google Mobile Ads, which no registry here serves: ad services are not rebuilt. */
/* A load reports onAdLoaded on the main thread; show() reports onAdClosed there, as if the user closed it. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Loads even when no unit id was set, unlike the library, whose loadAd throws when the ad unit
     * id is missing.
     */
    public void loadAd(AdRequest request) {
        handler.post(() -> {
            if (listener != null) listener.onAdLoaded();
        });
    }

    public void show() {
        handler.post(() -> {
            if (listener != null) listener.onAdClosed();
        });
    }
}
