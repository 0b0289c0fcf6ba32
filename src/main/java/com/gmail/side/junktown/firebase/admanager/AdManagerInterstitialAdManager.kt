/*
 * Loads and shows interstitial ads, keeping at most one status per ad unit ID in a map shared by
 * the public calls and the SDK callbacks. load requests an ad without showing it. show displays a
 * loaded ad, flags a pending load to show when it arrives, or starts such a load. A load failure,
 * a dismissal and a failed show each remove the entry, so the next call requests a new ad. A shown
 * ad stays Loaded until it is dismissed, so calling show in that window calls show on the same ad
 * again.
 */
package com.gmail.side.junktown.firebase.admanager

import android.util.Log
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import org.cocos2dx.lib.Cocos2dxHelper

@Keep
class AdManagerInterstitialAdManager {
    /**
     * Per ad unit: no entry means nothing is requested, Loading records whether to pass the ad to
     * show when it arrives, and Loaded holds the received ad.
     */
    sealed class AdStatus {
        data class Loaded(val ad: AdManagerInterstitialAd) : AdStatus()
        data class Loading(val autostart: Boolean) : AdStatus()
    }

    companion object {
        private val logTag = AdManagerInterstitialAdManager::class.java.simpleName
        /**
         * Keyed by ad unit ID and read or written only inside runOnUiThread blocks, which keeps
         * the check-then-set steps below from interleaving.
         */
        private val adStatuses = mutableMapOf<String, AdStatus>()

        @JvmStatic
        fun load(adUnitID: String) = load2(adUnitID)

        @JvmStatic
        fun show(adUnitID: String) = show2(adUnitID)

        private fun requestAd(adUnitID: String, autostart: Boolean) {
            val s_activity = Cocos2dxHelper.getActivity()
            val adRequest = AdManagerAdRequest.Builder().build()
            s_activity.runOnUiThread {
                // An existing Loading or Loaded entry drops this request, so each unit has at most
                // one load in flight or one ad held.
                if (adStatuses[adUnitID] != null) return@runOnUiThread

                adStatuses[adUnitID] = AdStatus.Loading(autostart)

                AdManagerInterstitialAd.load(s_activity, adUnitID, adRequest, makeAdLoadCallback(adUnitID))
            }
        }

        private fun makeAdLoadCallback(adUnitID: String) = object : AdManagerInterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(logTag, adError.message)
                // Removing the entry lets the next load or show request the unit again.
                Cocos2dxHelper.getActivity().runOnUiThread { adStatuses.remove(adUnitID) }
            }

            override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                Log.d(logTag, "Ad was loaded.")

                // Set before the ad is stored or shown, so a dismissal or a failed show always
                // clears the entry.
                interstitialAd.setFullScreenContentCallback(makeFullScreenContentCallback(adUnitID))

                val s_activity = Cocos2dxHelper.getActivity()
                s_activity.runOnUiThread {
                    val status = adStatuses[adUnitID]
                    // Any status other than Loading gives false, so the ad is stored but not
                    // shown.
                    val autostart = if (status is AdStatus.Loading) { status.autostart } else { false }

                    adStatuses[adUnitID] = AdStatus.Loaded(interstitialAd)

                    if (autostart) { interstitialAd.show(s_activity) }
                }
            }
        }

        private fun makeFullScreenContentCallback(adUnitID: String) = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(logTag, "Ad was dismissed.")
                Cocos2dxHelper.getActivity().runOnUiThread { adStatuses.remove(adUnitID) }
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(logTag, "Ad failed to show.")
                Cocos2dxHelper.getActivity().runOnUiThread { adStatuses.remove(adUnitID) }
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(logTag, "Ad showed fullscreen content.")
            }
        }

        fun load2(adUnitID: String) = requestAd(adUnitID = adUnitID, autostart = false)

        fun show2(adUnitID: String) {
            val s_activity = Cocos2dxHelper.getActivity()
            s_activity.runOnUiThread {
                val status = adStatuses[adUnitID]
                when (status) {
                    is AdStatus.Loading -> adStatuses[adUnitID] = AdStatus.Loading(autostart = true)
                    is AdStatus.Loaded -> status.ad.show(s_activity)
                    // With no entry, requestAd posts another UI-thread step that re-checks the
                    // map, then loads with autostart so the ad shows on arrival.
                    null -> requestAd(adUnitID = adUnitID, autostart = true)
                }
            }
        }
    }
}
