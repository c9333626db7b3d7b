// Stand-in for the ad SDK's InterstitialAd (the SDK is not served here). It serves no ad: a load
// ends in onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread and isLoaded stays false.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener mAdListener;
    private String mAdUnitId;

    public InterstitialAd(Context context) {}

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener != null) mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {}

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdUnitId(String id) {
        mAdUnitId = id;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }
}
