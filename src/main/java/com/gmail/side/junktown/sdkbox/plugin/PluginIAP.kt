/*
 * Bridges a Cocos2d-x game's native code to Google Play Billing through a static companion object.
 * Native code calls the @JvmStatic entry points, and results return through the external
 * nativeCallback functions via the notify wrappers. init must run before any billing-backed call,
 * because it creates the BillingImpl those calls share. Product ids and types are read again from
 * sdkbox_config.json on every productItems call. Query, consume and acknowledge work runs in
 * coroutines on Dispatchers.IO, but getProducts, purchase and finishTransaction first block the
 * caller with runBlocking to fetch details or current purchases.
 */
package com.gmail.side.junktown.sdkbox.plugin

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.gmail.side.junktown.sdkbox.plugin.billing.Product
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.cocos2dx.lib.Cocos2dxHelper
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlin.coroutines.CoroutineContext

@Suppress("unused", "UNUSED_PARAMETER")
internal class PluginIAP {
    /**
     * Acting as the CoroutineScope lets the bare launch calls below use coroutineContext, which is
     * only Dispatchers.IO and holds no Job, so the launched coroutines share no parent that could
     * cancel them together.
     */
    companion object : CoroutineScope {

        private const val TAG = "SDKBOX_PLUGIN"

        /**
         * These patterns are filled with String.format; each %d receives a BillingResult
         * responseCode.
         */
        private const val PURCHASE_NOT_FOUND_FMT = "purchase not found. name = %s"
        private const val ITEM_NOT_FOUND_FMT = "item not found in json. name = %s"
        private const val ACKNOWLEDGE_SUCCEEDED_FMT = "Acknowledge succeeded. productId = %s"
        private const val ACKNOWLEDGE_ITEM_NOT_OWN_FMT = "Acknowledge item not own. productId = %s"
        private const val ACKNOWLEDGE_FAILED_FMT = "Acknowledge failed. productId = %s, code = %d, message = %s"
        private const val RESTORE_SUCCEEDED = "Restore succeeded."
        private const val RESTORE_ITEM_NOT_FOUND = "Restore item not found."
        private const val CONSUME_SUCCEEDED_FMT = "Consume succeeded. productId = %s"
        private const val CONSUME_ITEM_NOT_OWN_FMT = "Consume item not own. productId = %s"
        private const val CONSUME_FAILED_FMT = "Consume failed. productId = %s, code = %d, message = %s"
        private const val PURCHASE_SUCCEEDED_FMT = "Purchase succeeded. productId = %s"
        private const val PURCHASE_ITEM_ALREADY_OWN_FMT = "Purchase item already owned. productId = %s"
        private const val PURCHASE_CANCEL_FMT = "Purchase canceled. productId = %s"
        private const val PURCHASE_FAILED_FMT = "Purchase failed. productId = %s, code = %d, message = %s"
        private const val UNKNOWN_ERROR_WITH_ID_FMT = "Unknown error. productId = %s, msg = %s"

        /**
         * Assigned only in init; reading it earlier throws UninitializedPropertyAccessException.
         */
        private lateinit var billing: BillingImpl

        @JvmStatic
        fun setDebug(debug: Boolean) {
            Log.d(TAG, "PluginIAP::setDebug")

            billing.setDebugEnabled(debug)
        }

        @JvmStatic
        fun init() {
            Log.d(TAG, "PluginIAP::init")
            billing = BillingImpl(Cocos2dxHelper.getActivity())
            // The connection result reaches native code through onInitFinishedCallback, not
            // through a return value here.
            billing.startConnection(::onInitFinishedCallback)
        }

        /**
         * Takes ids from the config, then blocks for their details and the current purchases, and
         * pairs each detail with a matching purchase or null. Products are added only after both
         * queries succeed, so a failure in either query returns an empty array.
         */
        @JvmStatic
        fun getProducts(): Array<Product> {
            Log.d(TAG, "PluginIAP::getProducts")
            val products = mutableListOf<Product>()
            val productIds = productItems().map { it.productId }

            try {
                val productDetails = runBlocking { billing.queryProductDetails(productIds) }
                val purchases = runBlocking { billing.queryCurrentPurchases() }
                // A purchase covering products [a, b] is matched by the details of both a and b;
                // only the first matching purchase is used.
                productDetails.forEach { detail ->
                    val purchase = purchases.firstOrNull { it.products.contains(detail.productId) }
                    products.add(Product(detail, purchase))
                }
            } catch (e: BillingException) {
                Log.e(TAG, e.toString())
            } catch (e: Exception) {
                Log.e(TAG, "Unknown error. message = ${e.message}")
            }

            return products.toTypedArray()
        }

        /**
         * Only logs; the flag is ignored.
         */
        @JvmStatic
        fun enableUserSideVerification(enabled: Boolean) {
            Log.d(TAG, "PluginIAP::enableUserSideVerification")
        }

        /**
         * An existing purchase of the id is consumed first, and launchPurchaseFlow runs only if
         * consumePurchase gets OK. Without one, the flow starts at once.
         */
        @JvmStatic
        fun purchase(productId: String) {
            Log.d(TAG, "PluginIAP::purchase")
            val launchPurchaseFlow: () -> Unit = {
                launchBillingFlowOnUi(productId)
            }
            // Exceptions from the purchase query are not caught here and reach the caller.
            val purchase = runBlocking { getPurchase(productId) }
            if (purchase != null) {
                consumePurchase(productId, purchase.purchaseToken, launchPurchaseFlow)
            } else {
                launchPurchaseFlow.invoke()
            }
        }

        /**
         * Settles an owned purchase according to the type its config item declares: acknowledge,
         * consume, or only a log line for subscriptions.
         */
        @JvmStatic
        fun finishTransaction(productId: String) {
            Log.d(TAG, "PluginIAP::finishTransaction")

            val purchase = runBlocking { getPurchase(productId) }
            if (purchase == null) {
                Log.i(TAG, String.format(PURCHASE_NOT_FOUND_FMT, productId))
                return
            }

            // Unlike the purchase lookup, a missing config item does not stop processing; it
            // leaves item null.
            val item = productItems().firstOrNull { it.productId == productId }
            if (item == null) {
                Log.i(TAG, String.format(ITEM_NOT_FOUND_FMT, productId))
            }

            when (item?.type) {
                // Items missing from the config are acknowledged like non-consumables.
                IapItem.Type.NON_CONSUMABLE, null -> {
                    // Acknowledging is asynchronous. OK and ITEM_NOT_OWNED are only logged, so
                    // native code is called back only for other codes.
                    launch {
                        val result = billing.acknowledgePurchase(purchase.purchaseToken)
                        when (result.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                Log.i(TAG, String.format(ACKNOWLEDGE_SUCCEEDED_FMT, productId))
                            }
                            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                                Log.i(TAG, String.format(ACKNOWLEDGE_ITEM_NOT_OWN_FMT, productId))
                            }
                            else -> {
                                Log.i(TAG, String.format(ACKNOWLEDGE_FAILED_FMT, productId, result.responseCode, result.debugMessage))
                                notifyFailure(Product(productId), result.debugMessage)
                            }
                        }
                    }
                }
                IapItem.Type.SUBS -> {
                    Log.i(TAG, "type: subs is not supported.")
                }
                IapItem.Type.CONSUMABLE -> {
                    // No callback is passed, so success is only logged and native code hears back
                    // only on failure.
                    consumePurchase(productId, purchase.purchaseToken)
                }
            }
        }

        /**
         * Returns at once. The restored purchases and the completion flag arrive later through
         * notifyRestored and notifyRestoreComplete.
         */
        @JvmStatic
        fun restore() {
            Log.d(TAG, "PluginIAP::restore")

            launch {
                // If the purchase query fails, completion is reported as false with the
                // exception's message, and nothing is restored.
                val purchases = try {
                    billing.queryCurrentPurchases()
                } catch (e: Exception) {
                    val msg = "Unknown error. message = ${e.message}"
                    Log.e(TAG, msg)
                    notifyRestoreComplete(false, e.message)
                    return@launch
                }

                try {
                    val ids = mutableListOf<String>()
                    purchases.forEach { purchase ->
                        ids.addAll(purchase.products)
                    }
                    // Ids from all purchases are gathered, so an id held by two purchases appears
                    // twice in the query list.
                    val details = billing.queryProductDetails(ids)

                    Log.i(TAG, RESTORE_SUCCEEDED)
                    var flagRestored = false
                    // Each purchase gives one notifyRestored, and its detail is null when no
                    // returned detail matches it. With no purchases, the flag stays false and the
                    // message is RESTORE_ITEM_NOT_FOUND. On success, RESTORE_SUCCEEDED is still
                    // passed in the error slot.
                    purchases.forEach { purchase ->
                        val detail = details.firstOrNull { purchase.products.contains(it.productId) }
                        notifyRestored(Product(detail, purchase))
                        flagRestored = true
                    }
                    notifyRestoreComplete(flagRestored, if (!flagRestored) RESTORE_ITEM_NOT_FOUND else RESTORE_SUCCEEDED)
                } catch (e: Exception) {
                    val msg = "Unknown error. message = ${e.message}"
                    Log.e(TAG, msg)
                    notifyRestoreComplete(false, e.message)
                }
            }
        }

        /**
         * External functions are bound through JNI to a loaded native library; calling one whose
         * native side is not registered throws UnsatisfiedLinkError.
         */
        @JvmStatic
        external fun nativeCallbackOnInitialized(success: Boolean)

        @JvmStatic
        external fun nativeCallbackOnSuccess(product: Product)

        @JvmStatic
        external fun nativeCallbackOnFailure(product: Product, error: String?)

        @JvmStatic
        external fun nativeCallbackOnCanceled(product: Product)

        @JvmStatic
        external fun nativeCallbackOnRestored(product: Product)

        @JvmStatic
        external fun nativeCallbackOnRestoreComplete(success: Boolean, error: String?)

        /**
         * When called from the launch blocks, these wrappers run on an IO dispatcher thread, so
         * native code is entered off the main thread.
         */
        fun notifyCanceled(product: Product) {
            nativeCallbackOnCanceled(product)
        }

        fun notifyFailure(product: Product, error: String?) {
            nativeCallbackOnFailure(product, error)
        }

        fun notifyInitialized(success: Boolean) {
            nativeCallbackOnInitialized(success)
        }

        fun notifyRestoreComplete(success: Boolean, error: String?) {
            nativeCallbackOnRestoreComplete(success, error)
        }

        fun notifyRestored(product: Product) {
            nativeCallbackOnRestored(product)
        }

        fun notifySuccess(product: Product) {
            nativeCallbackOnSuccess(product)
        }

        /**
         * An error message is only logged as a warning; native code receives just the success
         * flag.
         */
        private fun onInitFinishedCallback(success: Boolean, errorMessage: String?) {
            Log.d(TAG, "PluginIAP::init finished")
            errorMessage?.let {
                Log.w(TAG, it)
            }
            notifyInitialized(success)
        }

        /**
         * The callback runs only on OK; ITEM_NOT_OWNED is logged without any native notification.
         * In purchase, that means the billing flow does not start.
         */
        private fun consumePurchase(productId: String, token: String, callback: (() -> Unit)? = null) {
            Log.d(TAG, "PluginIAP::consumePurchase")
            launch {
                val result = billing.consumePurchase(token)
                when (result.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        Log.i(TAG, String.format(CONSUME_SUCCEEDED_FMT, productId))
                        callback?.invoke()
                    }
                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                        Log.i(TAG, String.format(CONSUME_ITEM_NOT_OWN_FMT, productId))
                    }
                    else -> {
                        Log.i(TAG, String.format(CONSUME_FAILED_FMT, productId, result.responseCode, result.debugMessage))
                        notifyFailure(Product(productId), result.debugMessage)
                    }
                }
            }
        }

        /**
         * The details lookup and the flow launch both run in a coroutine on the scope's IO
         * dispatcher.
         */
        private fun launchBillingFlowOnUi(productId: String) {
            launch {
                // getProductDetails returns null both on query errors and when no detail matches,
                // and both cases report the same failure text.
                val productDetails = getProductDetails(productId) ?: run {
                    notifyFailure(Product(productId), "skuDetails not found")
                    return@launch
                }
                val activity = Cocos2dxHelper.getActivity()
                // A null activity makes !! throw inside the coroutine, and no native callback is
                // sent.
                billing.launchBillingFlow(activity!!, productId) { billingResult, purchase ->
                    onPurchaseResult(productId, productDetails, billingResult, purchase)
                }
            }
        }

        /**
         * Maps the billing result to exactly one native callback. Only OK carries the full details
         * and purchase; the other codes send a Product built from the id alone.
         */
        private fun onPurchaseResult(
            productId: String,
            productDetails: ProductDetails,
            billingResult: BillingResult,
            purchase: Purchase?,
        ) {
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    Log.i(TAG, String.format(PURCHASE_SUCCEEDED_FMT, productId))
                    // An OK result with a null purchase makes checkNotNull throw
                    // IllegalStateException, so no success is reported.
                    notifySuccess(Product(productDetails, checkNotNull(purchase)))
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    Log.i(TAG, String.format(PURCHASE_ITEM_ALREADY_OWN_FMT, productId))
                    notifyFailure(Product(productId), billingResult.debugMessage)
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    Log.i(TAG, String.format(PURCHASE_CANCEL_FMT, productId))
                    notifyCanceled(Product(productId))
                }
                else -> {
                    Log.i(TAG, String.format(PURCHASE_FAILED_FMT, productId, billingResult.responseCode, billingResult.debugMessage))
                    notifyFailure(Product(productId), billingResult.debugMessage)
                }
            }
        }

        /**
         * Asks for one id but still filters by productId, so an unrelated returned detail is never
         * used.
         */
        private suspend fun getProductDetails(productId: String): ProductDetails? {
            Log.d(TAG, "PluginIAP::getSkuDetails")
            return try {
                val products = billing.queryProductDetails(listOf(productId))
                products.firstOrNull { it.productId == productId }
            } catch (e: BillingException) {
                Log.e(TAG, String.format("SkuDetails not found. productId = %s, msg = %s", productId, e.message))
                null
            } catch (e: Exception) {
                Log.e(TAG, String.format(UNKNOWN_ERROR_WITH_ID_FMT, productId, e.message))
                null
            }
        }

        /**
         * The first current purchase whose product list contains the id wins; query exceptions
         * propagate to the caller.
         */
        private suspend fun getPurchase(productId: String): Purchase? {
            Log.d(TAG, "PluginIAP::getPurchase")
            val purchases = billing.queryCurrentPurchases()
            return purchases.firstOrNull { it.products.contains(productId) }
        }

        /**
         * Expects android.iap.items to be an object whose values each hold an id and an optional
         * type, and ignores the keys themselves. A malformed entry stops the loop, but the items
         * already added are still returned.
         */
        private fun productItems(): List<IapItem> {
            Log.d(TAG, "PluginIAP::productItems")
            val items = mutableListOf<IapItem>()
            try {
                val jsonItems = readJsonConfig().getJSONObject("android").getJSONObject("iap").getJSONObject("items")
                val keys = jsonItems.keys()
                while (keys.hasNext()) {
                    val jsonItem = jsonItems.getJSONObject(keys.next())
                    val id = jsonItem.getString("id")
                    // optString yields its default instead of throwing when type is missing, so
                    // such entries are still added.
                    val type = jsonItem.optString("type")
                    items.add(IapItem(id, type))
                }
            } catch (e: IOException) {
                Log.e(TAG, String.format("Config file not found. msg = %s", e.message))
            } catch (e: JSONException) {
                Log.e(TAG, String.format("Invalid json key. msg = %s", e.message))
            } catch (e: Exception) {
                Log.e(TAG, String.format("Unknown error. msg = %s", e.message))
            }
            return items
        }

        // Reads the plugin configuration bundled in the app's assets.
        @Throws(IOException::class, JSONException::class)
        private fun readJsonConfig(): JSONObject {
            Log.d(TAG, "PluginIAP::readJsonConfig")
            // Needs a live activity; a null one throws here, and productItems catches it as an
            // unknown error.
            val assets = Cocos2dxHelper.getActivity().applicationContext.resources.assets
            var reader: BufferedReader? = null
            try {
                val stream = assets.open("sdkbox_config.json")
                reader = BufferedReader(InputStreamReader(stream, "UTF-8"))
                val builder = StringBuilder()
                while (true) {
                    // Lines are joined without separators, which JSON parsing tolerates because
                    // line breaks between tokens are only whitespace.
                    val line = reader.readLine() ?: break
                    builder.append(line)
                }
                return JSONObject(builder.toString())
            } finally {
                // Closing the reader also closes the asset stream. If open throws, reader is still
                // null and nothing is closed.
                reader?.close()
            }
        }

        /**
         * Each read returns the shared Dispatchers.IO, so every launch from this scope runs on the
         * IO thread pool.
         */
        override val coroutineContext: CoroutineContext
            get() = Dispatchers.IO
    }
}
