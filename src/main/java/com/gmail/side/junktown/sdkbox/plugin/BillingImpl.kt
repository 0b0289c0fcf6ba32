/*
 * Wraps the Play Billing client for one-time in-app products: it connects, fetches and caches
 * product details, launches purchase flows, and acknowledges or consumes purchases. Two pieces of
 * state are shared. The productDetails cache is replaced by every queryProductDetails call. The
 * pendingListeners map is filled by launchBillingFlow and drained by onPurchasesUpdated, which the
 * client calls because this object is its purchase listener. Callers connect with startConnection
 * before using the other calls.
 */
package com.gmail.side.junktown.sdkbox.plugin

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams

class BillingImpl(context: Context) : PurchasesUpdatedListener {
    /**
     * Gates debugLog output and is changed only through setDebugEnabled.
     */
    private var debugEnabled = false

    /**
     * Registering this object as the listener sends every purchase outcome to onPurchasesUpdated,
     * and one-time products may arrive in a pending state.
     */
    private val billingClient: BillingClient =
        BillingClient.newBuilder(context).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener(this).build()

    // product details from the last query
    private var productDetails: List<ProductDetails> = emptyList()
    /**
     * Holds one callback per product id while its flow is open, and the presence of a key blocks a
     * second flow for the same id.
     */
    private val pendingListeners = mutableMapOf<String, (BillingResult, Purchase?) -> Unit>()

    private fun debugLog(message: String) {
        if (debugEnabled) Log.d(LOG_TAG, message)
    }

    fun startConnection(listener: (Boolean, String) -> Unit) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                debugLog("onBillingSetupFinished")
                // Success means only a response code of OK, and the debug message is passed on
                // either way.
                listener(result.responseCode == BillingClient.BillingResponseCode.OK, result.debugMessage)
            }

            // A disconnect is only logged, with no reconnect attempted.
            override fun onBillingServiceDisconnected() {
                debugLog("onBillingServiceDisconnected")
            }
        })
    }

    /**
     * On success, only listeners whose product id appears in a purchase are called and removed. On
     * any other result, or OK with a null list, every pending listener gets a null purchase and
     * the map is emptied, because the failure is not tied to one product.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                for (productId in purchase.products) {
                    pendingListeners[productId]?.let {
                        it(billingResult, purchase)
                        pendingListeners.remove(productId)
                    }
                }
            }
        } else {
            pendingListeners.values.forEach {
                it(billingResult, null)
            }
            pendingListeners.clear()
        }
    }

    /**
     * Returns the BillingResult of the acknowledge call, and run only orders the log before the
     * call.
     */
    suspend fun acknowledgePurchase(purchaseToken: String) =
        debugLog("acknowledge: $purchaseToken").run {
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
            )
        }

    /**
     * Only the BillingResult is returned, so the purchase token in the consume result is dropped.
     */
    suspend fun consumePurchase(purchaseToken: String) =
        debugLog("consume: $purchaseToken").run {
            billingClient.consumePurchase(
                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
            ).billingResult
        }

    /**
     * Returns the owned in-app purchases, and the accompanying BillingResult is not checked.
     */
    suspend fun queryCurrentPurchases() =
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ).purchasesList

    suspend fun launchBillingFlow(
        activity: Activity,
        productId: String,
        listener: (BillingResult, Purchase?) -> Unit
    ) {
        debugLog("launchBillingFlow: $productId")

        // A duplicate request returns without calling the new listener.
        if (pendingListeners.containsKey(productId)) {
            debugLog("billingFlow already running for $productId. skipping.")
            return
        }

        // On a cache miss this queries only this id, which replaces the whole cache with that
        // result and may throw BillingException.
        val details =
            productDetails.find { it.productId == productId } ?: queryProductDetails(
                listOf(
                    productId
                )
            ).find { it.productId == productId }

        // The listener is not called when the product is unknown.
        if (details == null) {
            debugLog("$productId is not found")
            return
        }

        // Registered before launching so that onPurchasesUpdated can find it.
        pendingListeners[productId] = listener
        val flowParams =
            BillingFlowParams.newBuilder().setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(
                        details
                    ).build()
                )
            ).build()
        // The launch runs on the UI thread, its returned result is ignored, and the outcome
        // arrives later through onPurchasesUpdated.
        activity.runOnUiThread {
            billingClient.launchBillingFlow(activity, flowParams)
        }
    }

    suspend fun queryProductDetails(productIds: List<String>): List<ProductDetails> {
        val result = billingClient.queryProductDetails(
            QueryProductDetailsParams.newBuilder().setProductList(
                productIds.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                }
            ).build()
        )

        val billingResult = result.billingResult
        // A failed query clears the cache before throwing, so no stale details remain.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            productDetails = emptyList()

            throw BillingException(billingResult)
        }

        // A null list counts as empty, and the cache is overwritten rather than merged.
        productDetails = result.productDetailsList ?: emptyList()
        return result.productDetailsList ?: emptyList()
    }

    companion object {
        private var LOG_TAG = "BILLING_IMPL"
    }

    fun setDebugEnabled(debugEnabled: Boolean) {
        this.debugEnabled = debugEnabled
    }
}
