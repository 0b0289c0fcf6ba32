package com.gmail.side.junktown.firebase.admob

import n0.i_2
import java.lang.ref.WeakReference

/**
 * The view is held weakly, so getAdView returns null once the view is collected; callers must
 * check for null.
 */
internal data class AdPlaceInfo(private var _adView: WeakReference<i_2>?,
                                private val adUnitID: String,
                                private val position: Int,
                                private val size: Int,
                                private var loadRequestCalled: Boolean = false) {
    constructor(adView: i_2,
                adUnitID: String,
                position: Int,
                size: Int) : this(
        _adView = WeakReference(adView),
        adUnitID = adUnitID,
        position = position,
        size = size
    )

    fun getAdView(): i_2? = _adView?.get()

    fun getSize(): Int = size

    fun setLoadRequestCalled(loadRequestCalled: Boolean) {
        this.loadRequestCalled = loadRequestCalled
    }
}
