/*
 * Keeps a banner's settings with only a weak reference to its view, so this record never keeps the
 * AdView alive. Once the view is collected, getAdView returns null and callers treat that as no
 * banner.
 */
package com.gmail.side.junktown.firebase.admob

import com.google.android.gms.ads.AdView
import java.lang.ref.WeakReference

internal data class AdPlaceInfo(private var _adView: WeakReference<AdView>?,
                                private val adUnitID: String,
                                private val position: Int,
                                private val size: Int,
                                private var loadRequestCalled: Boolean = false) {
    /**
     * Wraps the view; loadRequestCalled starts false.
     */
    constructor(adView: AdView,
                adUnitID: String,
                position: Int,
                size: Int) : this(
        _adView = WeakReference(adView),
        adUnitID = adUnitID,
        position = position,
        size = size
    )

    fun getAdView(): AdView? = _adView?.get()

    fun getSize(): Int = size

    fun setLoadRequestCalled(loadRequestCalled: Boolean) {
        this.loadRequestCalled = loadRequestCalled
    }
}
