/*
 * Decorates a LoadingCallback so that every event reaches the wrapped callback first. Afterwards
 * the SDK stores the loaded game data on its config and fills the event reporter's fields. It then
 * reports start, show, loadedFail and finish events.
 */
package com.m4399.minigame.sdk.loading

import android.app.Activity

import runtime.EventReporter

import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.utils.get

/**
 * 增加 SDK 内部逻辑
 */
class SdkLoadingCallback(private val wrapped: LoadingCallback) : LoadingCallback {
    override fun onShow(gameActivity: Activity) {
        wrapped.onShow(gameActivity)
    }

    override fun onProgress(progress: Int) {
        wrapped.onProgress(progress)
    }

    override fun onLoadedData(gameModel: Any) {
        wrapped.onLoadedData(gameModel)
        MiniSDK.config.gameModel = gameModel
        // Each cast throws if its value has another type, and then no start or show event is
        // reported.
        EventReporter.firmId = gameModel.get("firm_id") as String
        EventReporter.svcExtra = gameModel.get("extra") as String
        EventReporter.source = gameModel.get("app_source") as Int
        EventReporter.gameId = gameModel.get("game_id") as String
        // report start
        EventReporter.report("start", "")
        // Show is reported only when app_source equals 1; a source of 2 reports start alone.
        if (gameModel.get("app_source") == 1) {
            EventReporter.report("show", "")
        }
    }

    override fun onLoadedFail(message: String) {
        wrapped.onLoadedFail(message)
        // report loadFail
        EventReporter.report("loadedFail", message)
    }

    override fun onFinish() {
        wrapped.onFinish()
        EventReporter.report("finish", "")
    }
}
