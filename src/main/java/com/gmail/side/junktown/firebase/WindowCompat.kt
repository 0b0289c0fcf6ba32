package com.gmail.side.junktown.firebase

import android.app.Activity
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import java.util.concurrent.CountDownLatch

/**
 * The window's size in pixels: currentWindowMetrics from API 30, the default display's size
 * before.
 */
fun WindowManager.currentWindowMetricsPointCompat(): Point =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val bounds = currentWindowMetrics.bounds
        Point(bounds.width(), bounds.height())
    } else {
        @Suppress("DEPRECATION")
        Point().also { defaultDisplay.getSize(it) }
    }

/**
 * Runs the block on the UI thread and returns once it has run; at once when already there.
 */
fun runOnUiThreadSync(activity: Activity, block: () -> Unit) {
    val done = CountDownLatch(1)
    activity.runOnUiThread {
        try { block() } finally { done.countDown() }
    }
    done.await()
}
