/*
 * Logs each banner's load outcome at debug level under the tag BannerAdListener, with the banner
 * id given at construction, so the lines of several banners can be told apart.
 */
package com.gmail.side.junktown.firebase.admob

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

internal class BannerAdListener(private val bannerId: Int, private val adView: AdView) : AdListener() {
    override fun onAdLoaded() {
        Log.d(logTag, "Ad was loaded. bannerId = $bannerId")
    }

    /**
     * The SDK's error message is appended after the id; FirebaseAdMobBannerAdHelperTest reads
     * these exact lines by this tag.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.d(logTag, "Ad failed to load. bannerId = $bannerId, message = ${adError.message}")
    }

    companion object {
        private val logTag = BannerAdListener::class.java.simpleName
    }
}
