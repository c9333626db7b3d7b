// Stand-in for the ad SDK's AdListener (the SDK is not served here): the callbacks the app
// overrides, each doing nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClicked() {}

    public void onAdOpened() {}

    public void onAdLeftApplication() {}
}
