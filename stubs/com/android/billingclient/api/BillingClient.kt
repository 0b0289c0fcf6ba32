// Stand-in for Google Play Billing: an in-memory store (BillingStore) in place of Google Play. A billing
// flow answers unpaid unless a test's own call has set the next flow paid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The store's side: a catalog that only a test or the example fills, and the purchases owned. */
object BillingStore {
    val catalog = ConcurrentHashMap<String, ProductDetails>()
    val owned = CopyOnWriteArrayList<Purchase>()
    /** Only a test's own call sets this; it pays for the next billing flow alone. */
    @Volatile
    var nextFlowPaid = false
    private var orders = 0

    internal fun newPurchase(productId: String): Purchase {
        orders++
        return Purchase(listOf(productId), "token-$productId-$orders", "GPA.0000-$orders")
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

class ProductDetails(
    val productId: String,
    val title: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceCurrencyCode: String)
}

class Purchase(val products: List<String>, val purchaseToken: String, val orderId: String?) {
    var isAcknowledged = false
        internal set
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        /**
         * The params are ignored in this stub; the real builder uses them to allow pending
         * one-time purchases.
         */
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(checkNotNull(listener))
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds and is posted to the main looper; the real client binds to the
        // Play service and can report an error here or a disconnect, which this stub never does.
        Handler(Looper.getMainLooper()).post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /**
     * No purchase screen is shown, unlike the real call: the outcome is decided at once from
     * BillingStore (already owned, canceled unless paid, or a new purchase) and posted to the
     * listener, while the call itself always returns OK.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productId = params.productDetailsParamsList.first().productDetails.productId
        var purchases: List<Purchase>? = null
        val result = when {
            BillingStore.owned.any { productId in it.products } ->
                BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.")
            !BillingStore.nextFlowPaid -> BillingResult(BillingResponseCode.USER_CANCELED, "User canceled.")
            else -> {
                BillingStore.nextFlowPaid = false
                purchases = listOf(BillingStore.newPurchase(productId).also { BillingStore.owned.add(it) })
                BillingResult(BillingResponseCode.OK)
            }
        }
        Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(result, purchases) }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        /**
         * The context is ignored, unlike the real builder, which uses it to reach the Play
         * service.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor() {
    class Builder internal constructor() {
        /**
         * The product type is ignored, so queryPurchasesAsync returns every owned purchase; the
         * real query returns only purchases of the type set.
         */
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String) {
        class Builder internal constructor() {
            private var productId = ""

            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = this
            fun build() = Product(productId)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList = emptyList<Product>()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(checkNotNull(productDetails))
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList = emptyList<ProductDetailsParams>()

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun build() = BillingFlowParams(productDetailsParamsList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeResult(val billingResult: BillingResult)

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

private fun notOwned() = BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.")

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val purchase = BillingStore.owned.find { it.purchaseToken == params.purchaseToken } ?: return notOwned()
    purchase.isAcknowledged = true
    return BillingResult(BillingClient.BillingResponseCode.OK)
}

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    val purchase = BillingStore.owned.find { it.purchaseToken == params.purchaseToken }
        ?: return ConsumeResult(notOwned())
    BillingStore.owned.remove(purchase)
    return ConsumeResult(BillingResult(BillingClient.BillingResponseCode.OK))
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    ProductDetailsResult(
        BillingResult(BillingClient.BillingResponseCode.OK),
        params.productList.mapNotNull { BillingStore.catalog[it.productId] },
    )

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK), BillingStore.owned.toList())
