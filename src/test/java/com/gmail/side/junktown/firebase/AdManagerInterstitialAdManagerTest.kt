/*
 * Checks the interstitial manager's load and show cycle only through its log lines under the tag
 * AdManagerInterstitialAdManager. Loads and shows answer only when the main looper idles, which
 * log() does before reading, and each test uses its own ad unit id.
 */
package com.gmail.side.junktown.firebase

import android.os.Looper
import com.gmail.side.junktown.firebase.admanager.AdManagerInterstitialAdManager
import org.cocos2dx.lib.Cocos2dxActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdManagerInterstitialAdManagerTest {
    private val loaded = "Ad was loaded."
    private val showed = "Ad showed fullscreen content."
    private val dismissed = "Ad was dismissed."

    @Before
    fun setUp() {
        Robolectric.buildActivity(Cocos2dxActivity::class.java).setup()
    }

    private fun log(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        // Returns the tag's whole log so far, so each assertion repeats every earlier line.
        return ShadowLog.getLogsForTag("AdManagerInterstitialAdManager").map { it.msg }
    }

    @Test
    fun loadThenShowShowsTheLoadedAdAndTheNextShowLoadsAnew() {
        AdManagerInterstitialAdManager.load("inter-1")
        assertEquals(listOf(loaded), log())
        AdManagerInterstitialAdManager.show("inter-1")
        assertEquals(listOf(loaded, showed, dismissed), log())
        AdManagerInterstitialAdManager.show("inter-1")
        // The first show used up the loaded ad, so the second loads again before showing, and the
        // log grows by a whole loaded, showed, dismissed.
        assertEquals(listOf(loaded, showed, dismissed, loaded, showed, dismissed), log())
    }

    @Test
    fun showWithNothingLoadedRequestsOnceAndShowsOnArrival() {
        AdManagerInterstitialAdManager.show("inter-2")
        // Two shows before any idle still give one load and one show, so a show while a load is
        // pending starts no second request.
        AdManagerInterstitialAdManager.show("inter-2")
        assertEquals(listOf(loaded, showed, dismissed), log())
    }

    @Test
    fun aFailedLoadLogsTheFailureAndTheNextShowRequestsAgain() {
        AdManagerInterstitialAdManager.show("")
        // An empty unit id fails to load; only the failure message is logged and nothing is shown,
        // and the second show requests again.
        assertEquals(listOf("Empty ad unit id."), log())
        AdManagerInterstitialAdManager.show("")
        assertEquals(listOf("Empty ad unit id.", "Empty ad unit id."), log())
    }
}
