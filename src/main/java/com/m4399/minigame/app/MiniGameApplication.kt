package com.m4399.minigame.app

import android.app.Application
import minigame.host.BaseApplication

/**
 * The host app's application, named in the manifest.
 */
class MiniGameApplication : BaseApplication() {

    companion object {
        lateinit var application: Application
    }
}
