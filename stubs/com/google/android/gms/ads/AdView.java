// Stand-in for the ad SDK's AdView (the SDK is not served here). It serves no ad: every load ends
// in onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread, so the app keeps its own dummy ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener mAdListener;
    private AdSize mAdSize;
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener != null) mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdSize(AdSize size) {
        mAdSize = size;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdUnitId(String id) {
        mAdUnitId = id;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}
