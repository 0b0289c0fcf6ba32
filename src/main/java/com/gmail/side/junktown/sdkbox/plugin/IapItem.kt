/*
 * Pairs a product id with its purchase type, built either directly or from a type string.
 */
package com.gmail.side.junktown.sdkbox.plugin

data class IapItem(
    val productId: String,
    val type: Type
) {
    /**
     * A type string such as "subs" maps to SUBS, and null or unrecognised strings fall back to
     * CONSUMABLE.
     */
    constructor(id: String, typeString: String?) : this(
        id,
        when (typeString) {
            "consumable" -> Type.CONSUMABLE
            "non_consumable" -> Type.NON_CONSUMABLE
            "subs" -> Type.SUBS
            else -> Type.CONSUMABLE
        }
    )

    enum class Type {
        CONSUMABLE,
        NON_CONSUMABLE,
        SUBS
    }
}
