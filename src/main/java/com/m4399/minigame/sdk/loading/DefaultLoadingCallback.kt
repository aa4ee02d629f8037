package com.m4399.minigame.sdk.loading

import android.app.Activity

import com.m4399.minigame.sdk.MiniSDK

/**
 * Used, wrapped by SdkLoadingCallback, until a loading callback is assigned. Each event is only
 * logged here.
 */
class DefaultLoadingCallback : LoadingCallback {
    override fun onShow(gameActivity: Activity) {
        MiniSDK.logger.log("DefaultLoadingCallback: onShow")
    }

    override fun onProgress(progress: Int) {
        MiniSDK.logger.log("DefaultLoadingCallback: onProgress $progress")
    }

    override fun onLoadedData(gameModel: Any) {
        MiniSDK.logger.log("DefaultLoadingCallback: onLoadedData")
    }

    override fun onLoadedFail(message: String) {
        MiniSDK.logger.log("DefaultLoadingCallback: onLoadedFail")
    }

    override fun onFinish() {
        MiniSDK.logger.log("DefaultLoadingCallback: onFinish")
    }
}
