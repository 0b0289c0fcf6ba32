/*
 * Creates, places, loads, hides and detaches banner ad views by integer banner ID, through the
 * adPlaceInfos map that setup fills. setup has to run first for an ID: the other calls look the ID
 * up and do nothing, or return the placeholder box, when no entry exists or the view has been
 * collected. View changes go through runOnUiThreadSync on the Cocos2dx activity, while
 * getBoundingBox reads sizes without switching threads. The same size code goes through getAdSize
 * both when the view is built and when its box is computed, so the two agree.
 */
package com.gmail.side.junktown.firebase.admob

import android.app.Activity
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import com.gmail.side.junktown.firebase.currentWindowMetricsPointCompat
import com.gmail.side.junktown.firebase.runOnUiThreadSync
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import org.cocos2dx.lib.Cocos2dxHelper

@Keep
class FirebaseAdMobBannerAdHelper {
    companion object {
        /**
         * Keyed by banner ID; setup overwrites any earlier entry for the same ID, and no call here
         * deletes entries.
         */
        private val adPlaceInfos: MutableMap<Int, AdPlaceInfo> = mutableMapOf()

        @JvmStatic
        fun getBoundingBox(bannerId: Int): FloatArray = getBoundingBox2(bannerId)

        @JvmStatic
        fun loadRequest(bannerId: Int) = loadRequest2(bannerId)

        @JvmStatic
        fun remove(bannerId: Int) = remove2(bannerId)

        @JvmStatic
        fun setIsHidden(bannerId: Int, isHidden: Boolean) = setIsHidden2(bannerId, isHidden)

        @JvmStatic
        fun setup(bannerId: Int, adUnitID: String, position: Int, size: Int) = setup2(bannerId, adUnitID, position, size)

        private fun addAdView(activity: Activity, adView: AdView, position: Int) {
            // Full-width banner anchored at the bottom center.
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

            // Add the banner ad view on top of the activity content.
            activity.addContentView(adView, params)
        }

        /**
         * Fetched anew on every call rather than cached, so each step uses whatever activity
         * Cocos2dxHelper currently returns.
         */
        private fun getActivity2(): Activity = Cocos2dxHelper.getActivity()

        /**
         * Computes the box from the stored size code instead of measuring the view, so it is
         * available before any ad loads and while the banner is hidden; x is always 0.
         */
        fun getBoundingBox2(bannerId: Int): FloatArray {
            val adPlaceInfo = adPlaceInfos[bannerId]
            return if (adPlaceInfo != null) {
                // The decor view's height covers the whole window, so y is measured from the
                // window's top.
                val height = getActivity2().window.decorView.height
                val adSize = getAdSize(getActivity2(), adPlaceInfo.getSize())

                val adWidthPx = adSize.getWidthInPixels(getActivity2())
                val adHeightPx = adSize.getHeightInPixels(getActivity2())

                // The box is (x, y, adWidthPx, adHeightPx) in pixels, with y from the top. For
                // example, a height of 1920 and an adHeightPx of 150 give y = 1770, the bottom
                // edge.
                floatArrayOf(
                    0f,
                    (height - adHeightPx).toFloat(),
                    adWidthPx.toFloat(),
                    adHeightPx.toFloat(),
                )
            } else {
                // Unknown banner: placeholder box (-1, -1, 0, 0).
                floatArrayOf(
                    -1f,
                    -1f,
                    0f,
                    0f
                )
            }
        }

        fun loadRequest2(bannerId: Int) {
            // Read off the UI thread; a missing entry or a collected view makes the whole call a
            // no-op.
            val adPlaceInfo = adPlaceInfos[bannerId]
            if (adPlaceInfo != null) {
                val adView = adPlaceInfo.getAdView()
                if (adView != null) {
                    runOnUiThreadSync(getActivity2()) {
                        // Start loading the ad in the background.
                        adView.loadAd(AdRequest.Builder().build())
                        adPlaceInfos[bannerId]?.setLoadRequestCalled(true)
                    }
                }
            }
        }

        /**
         * Because the entry remains, getBoundingBox still reports the ad-sized box and setIsHidden
         * still reaches the view after it is detached.
         */
        fun remove2(bannerId: Int) {
            runOnUiThreadSync(getActivity2()) {
                val adPlaceInfo = adPlaceInfos[bannerId]
                if (adPlaceInfo != null) {
                    val adView = adPlaceInfo.getAdView()
                    if (adView != null) {
                        // This removes the view from its parent, so the game's content stays;
                        // the entry stays in adPlaceInfos.
                        (adView.parent as ViewGroup).removeView(adView)
                    }
                }
            }
        }

        fun setIsHidden2(bannerId: Int, isHidden: Boolean) {
            runOnUiThreadSync(getActivity2()) {
                val adPlaceInfo = adPlaceInfos[bannerId]
                if (adPlaceInfo != null) {
                    val adView = adPlaceInfo.getAdView()
                    if (adView != null) {
                        // GONE frees the banner's layout space, and VISIBLE restores it.
                        adView.visibility = if (isHidden) { View.GONE } else { View.VISIBLE }
                    }
                }
            }
        }

        /**
         * The view is configured fully before addAdView attaches it, and the entry is stored last,
         * after the view is in the layout.
         */
        fun setup2(bannerId: Int, adUnitID: String, position: Int, size: Int) {
            runOnUiThreadSync(getActivity2()) {
                val adView = AdView(getActivity2())
                adView.setAdSize(getAdSize(getActivity2(), size))
                adView.setAdUnitId(adUnitID)
                adView.setAdListener(BannerAdListener(bannerId, adView))

                addAdView(getActivity2(), adView, position)

                // The layout holds the view strongly, while this entry's reference is weak.
                adPlaceInfos[bannerId] = AdPlaceInfo(adView, adUnitID, position, size)
            }
        }

        private fun getAdSize(activity: Activity, size: Int): AdSize {
            return try {
                when (size) {
                    // Only size 1 computes a width-based size; every other value uses AdSize.BANNER.
                    1 -> {
                        // Determine the screen width (less decorations) to use for the ad width.
                        val windowSize = activity.windowManager.currentWindowMetricsPointCompat()
                        val widthPixels = windowSize.x

                        val densityDpi = activity.resources?.configuration?.densityDpi
                        var density = if ((densityDpi != null) && (densityDpi != 0)) {
                            densityDpi
                        } else DisplayMetrics.DENSITY_XHIGH

                        // Converts pixels to dp. For example, 1080 px at densityDpi 480 gives 1080
                        // / (480 / 160) = 360 dp; with densityDpi null or 0, the DENSITY_XHIGH
                        // fallback of 320 would give 540.
                        val adWidth = (widthPixels / (density / DisplayMetrics.DENSITY_DEFAULT.toFloat())).toInt()

                        // Get adaptive ad size and return for setting on the ad view.
                        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                            activity,
                            adWidth
                        )
                    }
                    else -> AdSize.BANNER
                }
            } catch (e: Throwable) {
                // Any failure while sizing, including from the window metrics lookup, falls back
                // to the fixed BANNER size instead of propagating.
                AdSize.BANNER
            }
        }
    }
}
