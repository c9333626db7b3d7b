/*
 * Ad listener that only forwards load notifications to AdListener's default behaviour.
 */
package com.prineno.stickies

import com.google.android.gms.ads.AdListener

class InterstitialAdListener : AdListener() {
    override fun onAdLoaded() {
        super.onAdLoaded()
    }
}
