package com.m4399.minigame.sdk.share

import android.app.Activity
import minigame.share.ShareResultLifecycleCallback

abstract class ShareCallback {

    private val SOURCE_HOST = 1
    private var hostLifecycleCallbacks: ShareResultLifecycleCallback? = null
    private val SOURCE_MINI_GAME = 0
    private var miniGameLifecycleCallbacks: ShareResultLifecycleCallback? = null

    fun share(activity: Activity, jsonObject: String, shareCallback: ShareResultCallback) {
        // The lifecycle callback is created only once per instance, and later calls swap in the
        // newest callback. It unregisters itself on the first resume, so every share registers it.
        if (miniGameLifecycleCallbacks == null) {
            miniGameLifecycleCallbacks = ShareResultLifecycleCallback(shareCallback,SOURCE_MINI_GAME)
        }
        activity.application.registerActivityLifecycleCallbacks(miniGameLifecycleCallbacks)
        miniGameLifecycleCallbacks!!.shareCallback = shareCallback
        doShare(activity, jsonObject, shareCallback)
    }

    abstract fun doShare(activity: Activity, jsonObject: String, shareCallback: ShareResultCallback)

     fun registerShareCallback(activity: Activity, shareCallback: ShareResultCallback) {
        // Registered only once per instance. Unlike share, a later call keeps the first callback
        // and ignores the new one.
        if (hostLifecycleCallbacks == null) {
            hostLifecycleCallbacks = ShareResultLifecycleCallback(shareCallback,SOURCE_HOST)
            activity.application.registerActivityLifecycleCallbacks(hostLifecycleCallbacks)
        }

    }
}
