/*
 * Drives PluginIAP, the banner helper and the interstitial manager in the order the game would,
 * against BillingStore and the ads SDK used in tests, printing each return value, each recorded
 * native callback and the log. Native callbacks land in ShadowPluginIAP.calls; callbacks() waits
 * for a given count of them, prints them and empties the list, so each step starts with none
 * pending. Steps whose results are posted to the main looper are finished by idling it, either
 * through idleUntil or directly with shadowOf(...).idle().
 */
package com.gmail.side.junktown

import android.os.Looper
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.gmail.side.junktown.firebase.admanager.AdManagerInterstitialAdManager
import com.gmail.side.junktown.firebase.admob.FirebaseAdMobBannerAdHelper
import com.gmail.side.junktown.sdkbox.plugin.PluginIAP
import com.gmail.side.junktown.sdkbox.plugin.ShadowPluginIAP
import com.gmail.side.junktown.sdkbox.plugin.billing.Product
import org.cocos2dx.lib.Cocos2dxActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Plays the engine's part: calls the entry points as the game's native code does and prints each
 * return value, each native callback and the log. No test: it asserts nothing, and surefire's default
 * names leave it out. Run it with `mvn -B -q test -Dtest=EngineExample`.
 */
@RunWith(RobolectricTestRunner::class)
class EngineExample {
    /**
     * Product ids put into BillingStore's catalog below; purchase and finishTransaction find items
     * by these exact strings.
     */
    private val coins = "com.gmail.side.junktown.coins"
    private val removeAds = "com.gmail.side.junktown.remove_ads"

    /**
     * Leaves out description and receipt; an empty transactionId marks a product that came from
     * catalog details with no purchase.
     */
    private fun text(product: Product) = with(product) {
        "Product(id=$id, title=$title, price=$price, currencyCode=$currencyCode, transactionId=$transactionId)"
    }

    private fun step(name: String) = println("\n>> $name")

    /** Waits for the given number of native callbacks and prints them. */
    private fun callbacks(count: Int) {
        // idleUntil throws after 500 rounds of idling and 10 ms sleeps, about five seconds, so a
        // wrong count stops the run rather than hanging it.
        idleUntil { ShadowPluginIAP.calls.size >= count }
        ShadowPluginIAP.calls.forEach { call ->
            println("native callback: " + call.joinToString { if (it is Product) text(it) else "$it" })
        }
        // Cleared so the next callbacks(n) counts only what the following step sends; any
        // callbacks beyond count were printed above and are dropped too.
        ShadowPluginIAP.calls.clear()
    }

    @Test
    fun run() {
        // Routes Log output to stdout so the plugins' log lines appear between the printed steps.
        ShadowLog.stream = System.out
        // Set up before any entry point is called, as PluginIAPTest's setUp also does.
        Robolectric.buildActivity(Cocos2dxActivity::class.java).setup()

        // The store's side: the game's items on sale, and one that the player bought earlier.
        BillingStore.catalog[coins] = ProductDetails(coins, "Coins", "A bag of coins",
            ProductDetails.OneTimePurchaseOfferDetails("€0.99", "EUR"))
        BillingStore.catalog[removeAds] = ProductDetails(removeAds, "Remove ads", "No more ads",
            ProductDetails.OneTimePurchaseOfferDetails("€2.99", "EUR"))
        // Owned before init, so getProducts returns remove_ads with transaction id GPA.1234-5678
        // and restore reports it.
        val bought = Purchase(listOf(removeAds), "token-earlier", "GPA.1234-5678")
        BillingStore.owned.add(bought)

        step("PluginIAP.init()")
        PluginIAP.init()
        // Init answers with one onInitialized callback.
        callbacks(1)
        step("PluginIAP.setDebug(true)")
        PluginIAP.setDebug(true)
        step("PluginIAP.getProducts()")
        PluginIAP.getProducts().forEach { println("returned: " + text(it)) }
        step("PluginIAP.purchase($coins)")
        // nextFlowPaid is still false, so this flow answers onCanceled for coins.
        PluginIAP.purchase(coins)
        callbacks(1)
        step("PluginIAP.purchase(com.gmail.side.junktown.unlisted)")
        // Not in the catalog, so this answers onFailure with "skuDetails not found".
        PluginIAP.purchase("com.gmail.side.junktown.unlisted")
        callbacks(1)
        step("PluginIAP.finishTransaction($removeAds)")
        // remove_ads is treated as non-consumable, so it is acknowledged and stays owned; no
        // callback follows, hence the wait on isAcknowledged rather than callbacks().
        PluginIAP.finishTransaction(removeAds)
        idleUntil { bought.isAcknowledged }
        step("PluginIAP.restore()")
        PluginIAP.restore()
        // Two callbacks: onRestored for remove_ads, then onRestoreComplete with true.
        callbacks(2)

        step("FirebaseAdMobBannerAdHelper.setup(1, banner-unit, 0, 1)")
        // Banner id 1; a last argument of 1 makes the banner as wide as the window, as
        // getBoundingBoxOfSizeOneTakesTheWindowWidth shows.
        FirebaseAdMobBannerAdHelper.setup(1, "banner-unit", 0, 1)
        step("FirebaseAdMobBannerAdHelper.loadRequest(1)")
        FirebaseAdMobBannerAdHelper.loadRequest(1)
        // Runs the posted load, so BannerAdListener logs "Ad was loaded. bannerId = 1".
        shadowOf(Looper.getMainLooper()).idle()
        step("FirebaseAdMobBannerAdHelper.getBoundingBox(1)")
        // Printed as x, y, width, height, with the banner at the bottom of the window.
        println("returned: " + FirebaseAdMobBannerAdHelper.getBoundingBox(1).toList())
        step("FirebaseAdMobBannerAdHelper.setIsHidden(1, true), then false")
        FirebaseAdMobBannerAdHelper.setIsHidden(1, true)
        FirebaseAdMobBannerAdHelper.setIsHidden(1, false)
        step("FirebaseAdMobBannerAdHelper.remove(1)")
        FirebaseAdMobBannerAdHelper.remove(1)
        step("FirebaseAdMobBannerAdHelper.getBoundingBox(42), an unknown id")
        // An id that was never set up gives [-1, -1, 0, 0].
        println("returned: " + FirebaseAdMobBannerAdHelper.getBoundingBox(42).toList())

        step("AdManagerInterstitialAdManager.load(interstitial-unit)")
        AdManagerInterstitialAdManager.load("interstitial-unit")
        shadowOf(Looper.getMainLooper()).idle()
        step("AdManagerInterstitialAdManager.show(interstitial-unit)")
        // show uses the ad that load fetched; idling then logs that it showed and was dismissed.
        AdManagerInterstitialAdManager.show("interstitial-unit")
        shadowOf(Looper.getMainLooper()).idle()
    }
}
