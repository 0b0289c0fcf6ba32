/*
 * Checks the banner helper's effects on the activity's content view: where setup adds the AdView,
 * what a load logs, the bounding box it reports, hiding and removal. Each test uses its own banner
 * id, with 98 and 99 never set up, and idles the main looper where layout or a posted load has to
 * run first.
 */
package com.gmail.side.junktown.firebase

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gmail.side.junktown.firebase.admob.FirebaseAdMobBannerAdHelper
import com.google.android.gms.ads.AdView
import org.cocos2dx.lib.Cocos2dxActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FirebaseAdMobBannerAdHelperTest {
    private lateinit var activity: Cocos2dxActivity
    private lateinit var content: ViewGroup

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Cocos2dxActivity::class.java).setup().get()
        content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    }

    /**
     * setup adds the AdView as the content's second child, at index 1, after the activity's own
     * view.
     */
    private fun adView() = content.getChildAt(1) as AdView

    /**
     * Idles first so that layout and any work setup posted have run before the box is read.
     */
    private fun box(bannerId: Int): List<Float> {
        shadowOf(Looper.getMainLooper()).idle()
        return FirebaseAdMobBannerAdHelper.getBoundingBox(bannerId).toList()
    }

    @Test
    fun setupPutsTheAdViewAtTheBottomOfTheContent() {
        FirebaseAdMobBannerAdHelper.setup(1, "banner-unit", 0, 0)
        assertEquals("banner-unit", adView().getAdUnitId())
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (adView().layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun loadRequestLogsTheResultWithTheBannerId() {
        FirebaseAdMobBannerAdHelper.setup(2, "banner-unit", 0, 0)
        // An empty unit id makes the load fail, and the SDK's failure message shows in the log
        // line.
        FirebaseAdMobBannerAdHelper.setup(3, "", 0, 0)
        FirebaseAdMobBannerAdHelper.loadRequest(2)
        FirebaseAdMobBannerAdHelper.loadRequest(3)
        // Banner 99 was never set up, so loading it logs nothing and only two lines are expected.
        FirebaseAdMobBannerAdHelper.loadRequest(99)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf("Ad was loaded. bannerId = 2", "Ad failed to load. bannerId = 3, message = Empty ad unit id."),
            ShadowLog.getLogsForTag("BannerAdListener").map { it.msg })
    }

    @Test
    fun getBoundingBoxIsTheBannerAtTheBottom() {
        FirebaseAdMobBannerAdHelper.setup(4, "banner-unit", 0, 0)
        val height = activity.window.decorView.height
        assertTrue(height > 0)
        // Size 0 gives the fixed 320 by 50 banner at the default density of 1: x 0, y the window
        // height minus 50, width 320, height 50.
        assertEquals(listOf(0f, height - 50f, 320f, 50f), box(4))
        // An id that was never set up gives [-1, -1, 0, 0].
        assertEquals(listOf(-1f, -1f, 0f, 0f), box(98))
    }

    /**
     * In a window 800dp wide, size 1 stretches the banner to 800 px while its height stays 50.
     */
    @Test
    @Config(qualifiers = "w800dp-h480dp")
    fun getBoundingBoxOfSizeOneTakesTheWindowWidth() {
        FirebaseAdMobBannerAdHelper.setup(5, "banner-unit", 0, 1)
        assertEquals(listOf(0f, activity.window.decorView.height - 50f, 800f, 50f), box(5))
    }

    @Test
    fun setIsHiddenHidesAndShowsTheView() {
        FirebaseAdMobBannerAdHelper.setup(6, "banner-unit", 0, 0)
        FirebaseAdMobBannerAdHelper.setIsHidden(6, true)
        assertEquals(View.GONE, adView().visibility)
        FirebaseAdMobBannerAdHelper.setIsHidden(6, false)
        assertEquals(View.VISIBLE, adView().visibility)
    }

    @Test
    fun removeTakesOnlyTheAdViewOffTheScreen() {
        FirebaseAdMobBannerAdHelper.setup(7, "banner-unit", 0, 0)
        val adView = adView()
        FirebaseAdMobBannerAdHelper.remove(7)
        assertNull(adView.parent)
        // The content view stays attached and keeps only its other child, so remove takes out the
        // AdView alone.
        assertNotNull(content.parent)
        assertEquals(1, content.childCount)
    }
}
