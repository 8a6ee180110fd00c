// Stand-in for Google's Mobile Ads SDK. There is no ad network: every load succeeds with a blank ad,
// and show displays nothing.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest

abstract class InterstitialAd {
    abstract fun show(activity: Activity)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            // Calls back at once, inside load; the SDK loads over the network and calls back
            // later.
            loadCallback.onAdLoaded(object : InterstitialAd() {
                override fun show(activity: Activity) {
                }
            })
        }
    }
}
