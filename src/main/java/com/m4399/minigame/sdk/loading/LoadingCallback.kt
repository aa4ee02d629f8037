/*
 * Receives game-loading events: the game activity showing, progress, loaded game data, a failure
 * message, and finishing.
 */
package com.m4399.minigame.sdk.loading

import android.app.Activity

interface LoadingCallback {

    fun onShow(gameActivity: Activity)

    /**
    progress   加载进度
     */
    fun onProgress(progress: Int)

    fun onLoadedData(gameModel: Any)

    /**
     * message 失败原因
     */
    fun onLoadedFail(message: String)

    fun onFinish()
}
