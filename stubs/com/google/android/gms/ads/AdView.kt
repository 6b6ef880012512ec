// Stand-in for Google Mobile Ads (an ad service, not rebuilt): there is no ad network, so loadAd only keeps the request.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null
    var request: AdRequest? = null

    fun loadAd(request: AdRequest) {
        this.request = request
    }
}

class AdRequest(val testDevices: List<String>) {
    class Builder {
        private val testDevices = ArrayList<String>()
        fun addTestDevice(id: String) = apply { testDevices += id }
        fun build() = AdRequest(testDevices)
    }
}

abstract class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdLeftApplication() {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}

/**
 * Empty here; the library's class loads and shows a full-screen ad.
 */
class InterstitialAd
