// Stand-in for the Google Mobile Ads SDK: no network; a load answers on the main looper, failing
// for an empty ad unit id.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** Width and height in dp. */
class AdSize(val width: Int, val height: Int) {
    fun getWidthInPixels(context: Context) = (width * context.resources.displayMetrics.density).toInt()
    fun getHeightInPixels(context: Context) = (height * context.resources.displayMetrics.density).toInt()

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class AdView(context: Context) : FrameLayout(context) {
    private var adSize: AdSize? = null
    private var unitId = ""
    private var listener: AdListener? = null

    fun setAdSize(adSize: AdSize) { this.adSize = adSize }
    fun getAdUnitId() = unitId
    fun setAdUnitId(adUnitId: String) { unitId = adUnitId }
    fun setAdListener(adListener: AdListener) { listener = adListener }

    fun loadAd(request: AdRequest) {
        val unit = unitId
        // No request is made: after a main-looper post, the load fails only for an empty unit id,
        // while the real SDK loads over the network and can fail for other reasons too.
        Handler(Looper.getMainLooper()).post {
            if (unit.isEmpty()) listener?.onAdFailedToLoad(LoadAdError("Empty ad unit id.")) else listener?.onAdLoaded()
        }
    }
}
