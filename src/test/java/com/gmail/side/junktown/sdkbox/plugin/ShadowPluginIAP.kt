package com.gmail.side.junktown.sdkbox.plugin

import com.gmail.side.junktown.sdkbox.plugin.billing.Product
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.CopyOnWriteArrayList

/** Plays the engine's native side: takes the six native callbacks of PluginIAP and records them. */
@Implements(PluginIAP::class)
class ShadowPluginIAP {
    companion object {
        /** Each callback as its name and arguments, in the order they came. */
        val calls = CopyOnWriteArrayList<List<Any?>>()

        @JvmStatic @Implementation
        fun nativeCallbackOnInitialized(success: Boolean) { calls.add(listOf("onInitialized", success)) }

        @JvmStatic @Implementation
        fun nativeCallbackOnSuccess(product: Product) { calls.add(listOf("onSuccess", product)) }

        @JvmStatic @Implementation
        fun nativeCallbackOnFailure(product: Product, error: String?) { calls.add(listOf("onFailure", product, error)) }

        @JvmStatic @Implementation
        fun nativeCallbackOnCanceled(product: Product) { calls.add(listOf("onCanceled", product)) }

        @JvmStatic @Implementation
        fun nativeCallbackOnRestored(product: Product) { calls.add(listOf("onRestored", product)) }

        @JvmStatic @Implementation
        fun nativeCallbackOnRestoreComplete(success: Boolean, error: String?) {
            calls.add(listOf("onRestoreComplete", success, error))
        }
    }
}
