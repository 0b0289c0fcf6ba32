/*
 * Carries one in-app item to native code as flat public fields, each defaulting to an empty string
 * so that none is ever null.
 */
package com.gmail.side.junktown.sdkbox.plugin.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/**
 * What native code receives. Without details, the id is the purchase's first product.
 */
class Product(
    @JvmField val id: String,
    @JvmField val title: String = "",
    @JvmField val description: String = "",
    @JvmField val price: String = "",
    @JvmField val currencyCode: String = "",
    @JvmField val transactionId: String = "",
    @JvmField val receipt: String = "",
) {
    /**
     * Takes catalog fields from the details and the order id and token from the purchase, either
     * of which may be absent; e.g. a Purchase of [remove_ads] with no details yields id
     * remove_ads, title and price empty, and both ids null yield id "".
     */
    constructor(details: ProductDetails?, purchase: Purchase?) : this(
        id = details?.productId ?: purchase?.products?.firstOrNull() ?: "",
        title = details?.title ?: "",
        description = details?.description ?: "",
        price = details?.oneTimePurchaseOfferDetails?.formattedPrice ?: "",
        currencyCode = details?.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: "",
        transactionId = purchase?.orderId ?: "",
        receipt = purchase?.purchaseToken ?: "",
    )
}
