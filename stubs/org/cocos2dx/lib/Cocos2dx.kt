// Stand-in for the cocos2d-x engine's Java side: the game's activity and the helper that hands it on.
package org.cocos2dx.lib

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

/** The game's activity; a plain FrameLayout stands for the engine's own view. */
open class Cocos2dxActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        Cocos2dxHelper.init(this)
    }
}

object Cocos2dxHelper {
    private lateinit var currentActivity: Activity

    @JvmStatic
    fun init(activity: Activity) {
        currentActivity = activity
    }

    @JvmStatic
    fun getActivity(): Activity = currentActivity
}
