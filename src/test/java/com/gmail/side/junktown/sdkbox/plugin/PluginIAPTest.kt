package com.gmail.side.junktown.sdkbox.plugin

import com.android.billingclient.api.BillingStore
import com.gmail.side.junktown.idleUntil
import org.cocos2dx.lib.Cocos2dxActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginIAPTest {
    private val calls = ShadowPluginIAP.calls
    private lateinit var initCalls: List<List<Any?>>

    @Before
    fun setUp() {
        BillingStore.catalog.clear()
        BillingStore.owned.clear()
        BillingStore.nextFlowPaid = false
        calls.clear()
        Robolectric.buildActivity(Cocos2dxActivity::class.java).setup()
        PluginIAP.init()
        idleUntil { calls.isNotEmpty() }
        initCalls = calls.toList()
        calls.clear()
    }

    @Test
    fun initAnswersInitialized() {
        assertEquals(listOf(listOf("onInitialized", true)), initCalls)
    }
}
