/*
 * Exercises PluginIAP's entry points against BillingStore, reading each native callback from
 * ShadowPluginIAP.calls. setUp empties the store and the call list, sets up the activity and runs
 * init, keeping init's callbacks in initCalls before clearing them, so each test starts with an
 * empty catalog, nothing owned and no pending callback. The helpers list and own add catalog items
 * and purchases, owns checks the store, and next waits for and pops the oldest callback, turning a
 * Product into its id so callbacks compare as plain lists.
 */
package com.gmail.side.junktown.sdkbox.plugin

import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.gmail.side.junktown.idleUntil
import com.gmail.side.junktown.sdkbox.plugin.billing.Product
import kotlinx.coroutines.runBlocking
import org.cocos2dx.lib.Cocos2dxActivity
import org.cocos2dx.lib.Cocos2dxHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PluginIAPTest {
    private val coins = "com.gmail.side.junktown.coins"
    private val removeAds = "com.gmail.side.junktown.remove_ads"
    /**
     * The same list instance that the shadow records into, so clearing or popping here changes
     * what the shadow holds.
     */
    private val calls = ShadowPluginIAP.calls
    private lateinit var initCalls: List<List<Any?>>

    @Before
    fun setUp() {
        BillingStore.catalog.clear()
        BillingStore.owned.clear()
        // BillingStore is one object for the whole run, so a paid flow left set by an earlier test
        // is reset here.
        BillingStore.nextFlowPaid = false
        calls.clear()
        Robolectric.buildActivity(Cocos2dxActivity::class.java).setup()
        PluginIAP.init()
        // init answers asynchronously, so its callback is awaited before it is copied.
        idleUntil { calls.isNotEmpty() }
        initCalls = calls.toList()
        calls.clear()
    }

    private fun list(id: String, title: String, price: String) {
        BillingStore.catalog[id] = ProductDetails(id, title, "$title, for the game",
            ProductDetails.OneTimePurchaseOfferDetails(price, "EUR"))
    }

    /**
     * The order id also names the token: own(coins, "GPA.4") adds Purchase([coins], "token-GPA.4",
     * "GPA.4"), and the purchase is returned so a test can watch it.
     */
    private fun own(id: String, order: String) =
        Purchase(listOf(id), "token-$order", order).also { BillingStore.owned.add(it) }

    private fun owns(id: String) = BillingStore.owned.any { id in it.products }

    /** Waits for the next callback and returns its name and its product's id or its arguments. */
    private fun next(): List<Any?> {
        idleUntil { calls.isNotEmpty() }
        return calls.removeAt(0).map { if (it is Product) it.id else it }
    }

    @Test
    fun initAnswersInitialized() {
        assertEquals(listOf(listOf("onInitialized", true)), initCalls)
    }

    @Test
    fun setDebugShowsBillingLogOnlyWhenOn() {
        // With debug off, consuming logs nothing under BILLING_IMPL; with it on, the consume logs
        // its token, e.g. "consume: token-GPA.2".
        PluginIAP.setDebug(false)
        own(coins, "GPA.1")
        PluginIAP.finishTransaction(coins)
        // coins is consumable, so finishTransaction consumes it and it leaves BillingStore.owned.
        idleUntil { !owns(coins) }
        assertTrue(ShadowLog.getLogsForTag("BILLING_IMPL").isEmpty())

        PluginIAP.setDebug(true)
        own(coins, "GPA.2")
        PluginIAP.finishTransaction(coins)
        idleUntil { !owns(coins) }
        assertEquals(listOf("consume: token-GPA.2"), ShadowLog.getLogsForTag("BILLING_IMPL").map { it.msg })
    }

    @Test
    fun getProductsReturnsListedItemsWithTheirPurchases() {
        list(coins, "Coins", "€0.99")
        list(removeAds, "Remove ads", "€2.99")
        own(removeAds, "GPA.7")

        // Sorted by id so the assertions don't depend on the order getProducts returns.
        val products = PluginIAP.getProducts().sortedBy { it.id }

        assertEquals(listOf(coins, removeAds), products.map { it.id })
        assertEquals(listOf("Coins", "Remove ads"), products.map { it.title })
        assertEquals(listOf("€0.99", "€2.99"), products.map { it.price })
        assertEquals(listOf("EUR", "EUR"), products.map { it.currencyCode })
        // coins is not owned, so its transaction id is empty; remove_ads carries the order id
        // GPA.7 of the purchase that owns it.
        assertEquals(listOf("", "GPA.7"), products.map { it.transactionId })
    }

    @Test
    fun purchaseIsCanceledUnpaidAndSucceedsPaid() {
        list(coins, "Coins", "€0.99")
        PluginIAP.purchase(coins)
        // nextFlowPaid is false, so the flow is reported canceled.
        assertEquals(listOf("onCanceled", coins), next())

        // Pays for this one flow only, and that flow sets it back to false.
        BillingStore.nextFlowPaid = true
        PluginIAP.purchase(coins)
        idleUntil { calls.isNotEmpty() }
        val product = calls.removeAt(0)[1] as Product
        assertEquals(listOf(coins, "Coins", "€0.99"), listOf(product.id, product.title, product.price))
        // The transaction id and receipt come from the purchase that the flow created, which is
        // the only item owned.
        assertEquals(BillingStore.owned.single().orderId, product.transactionId)
        assertEquals(BillingStore.owned.single().purchaseToken, product.receipt)
    }

    @Test
    fun purchaseOfAnUnlistedItemFails() {
        PluginIAP.purchase(coins)
        assertEquals(listOf("onFailure", coins, "skuDetails not found"), next())
    }

    @Test
    fun purchaseOfAnOwnedItemConsumesItThenStartsTheFlow() {
        list(removeAds, "Remove ads", "€2.99")
        own(removeAds, "GPA.3")
        // The owned remove_ads is consumed first, so the unpaid flow that follows finds it not
        // owned and answers canceled rather than already owned.
        PluginIAP.purchase(removeAds)
        assertEquals(listOf("onCanceled", removeAds), next())
        assertFalse(owns(removeAds))
    }

    @Test
    fun finishTransactionConsumesConsumablesAndAcknowledgesTheRest() {
        PluginIAP.finishTransaction(coins)
        // Nothing owned for coins, so no callback comes.
        assertTrue(calls.isEmpty())

        own(coins, "GPA.4")
        PluginIAP.finishTransaction(coins)
        idleUntil { !owns(coins) }

        // non_consumable, and an id that the config lacks
        val kept = listOf(own(removeAds, "GPA.5"), own("com.gmail.side.junktown.unknown", "GPA.6"))
        // Neither purchase is consumed: both stay owned and become acknowledged, so an id missing
        // from the config is handled like non_consumable here.
        PluginIAP.finishTransaction(removeAds)
        PluginIAP.finishTransaction("com.gmail.side.junktown.unknown")
        idleUntil { kept.all { it.isAcknowledged } }
        // Comparing the whole list shows both purchases are still owned, in the order they were
        // added.
        assertEquals(kept, BillingStore.owned)
        assertTrue(calls.isEmpty())
    }

    @Test
    fun restoreReportsOwnedPurchases() {
        PluginIAP.restore()
        // With nothing owned, no onRestored comes, and completion reports failure.
        assertEquals(listOf("onRestoreComplete", false, "Restore item not found."), next())

        list(removeAds, "Remove ads", "€2.99")
        own(removeAds, "GPA.8")
        PluginIAP.restore()
        // Each owned purchase gives one onRestored, before a single onRestoreComplete.
        assertEquals(listOf("onRestored", removeAds), next())
        assertEquals(listOf("onRestoreComplete", true, "Restore succeeded."), next())
    }

    @Test
    fun typeStringsFallBackToConsumable() {
        // Type strings must match exactly: "Subs" is not "subs", and like the empty string it
        // falls back to CONSUMABLE.
        assertEquals(IapItem.Type.NON_CONSUMABLE, IapItem("a", "non_consumable").type)
        assertEquals(IapItem.Type.SUBS, IapItem("a", "subs").type)
        assertEquals(IapItem.Type.CONSUMABLE, IapItem("a", "").type)
        assertEquals(IapItem.Type.CONSUMABLE, IapItem("a", "Subs").type)
    }

    @Test
    fun aFlowEndingUnpaidAnswersEveryWaitingCallbackAndFreesTheProduct() {
        list(coins, "Coins", "€0.99")
        list(removeAds, "Remove ads", "€2.99")
        // Uses BillingImpl directly, without PluginIAP, so two flows can be launched before the
        // main looper runs either answer.
        val billing = BillingImpl(Cocos2dxHelper.getActivity())
        val answers = mutableListOf<Pair<String, Int>>()
        // launchBillingFlow is called inside runBlocking; its callback records only the product id
        // and the response code.
        fun launch(id: String) = runBlocking {
            billing.launchBillingFlow(Cocos2dxHelper.getActivity(), id) { result, _ -> answers.add(id to result.responseCode) }
        }
        launch(coins)
        launch(removeAds)
        shadowOf(Looper.getMainLooper()).idle()
        // Two unpaid flows launched back to back each get USER_CANCELED, in launch order.
        assertEquals(listOf(coins to BillingResponseCode.USER_CANCELED, removeAds to BillingResponseCode.USER_CANCELED), answers)

        // Launching coins again after its flow ended gets a fresh answer, so the earlier flow left
        // nothing waiting on coins; answers now holds three entries.
        launch(coins)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(coins to BillingResponseCode.USER_CANCELED, answers.last())
        assertEquals(3, answers.size)
    }
}
