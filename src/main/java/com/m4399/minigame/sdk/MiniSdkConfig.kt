package com.m4399.minigame.sdk

import android.view.View

import runtime.RuntimeLoader

import com.m4399.minigame.sdk.auth.AuthCallback
import com.m4399.minigame.sdk.loading.DefaultLoadingCallback
import com.m4399.minigame.sdk.loading.LoadingCallback
import com.m4399.minigame.sdk.loading.SdkLoadingCallback
import com.m4399.minigame.sdk.share.ShareCallback
import com.m4399.minigame.sdk.topbar.TopBarCallback

import minigame.callback.SdkCallback

import minigame.host.ShareHandler

import org.json.JSONObject

class MiniSdkConfig(
    /**
     * 平台 ID
     */
    var platformId: String = "1001",
    /**
     * 版本环境. 默认 online
     */
    var env: String = "online",
    /**
     * 游戏版本. 默认 pub
     */
    var mode: String = "pub",
    /**
     * 自定义加载页面
     */
    var loadingView: View? = null,
    /**
     * 游戏数据模型
     */
    var gameModel: Any? = null,
    /**
     * 默认展示头部导航栏
     */
    var isTopBarShow: Boolean = true,
    /**
     * 导航栏自定义view
     */
    var topBarView: View? = null,

    /**
     * 导航栏回调
     */
    var topBarCallback: TopBarCallback = SdkCallback(),
    /**
     * 相关授权请求
     */
    var authCallback: AuthCallback = RuntimeLoader(),
    /**
     * 广告配置信息
     */
    var adConfigInfo: JSONObject = JSONObject(),
    /**
     * 分享回调信息
     */
    var shareCallback: ShareCallback = ShareHandler(1),
    var oaid: String = ""
) {

    /**
     * 加载游戏页面回调. 设置时包装为 SdkLoadingCallback 以附加 SDK 内部逻辑
     */
    var loadingCallback: LoadingCallback = SdkLoadingCallback(DefaultLoadingCallback())
        set(value) {
            // Every assignment wraps the new value again, so assigning an SdkLoadingCallback nests
            // it and its reports fire twice. The initial DefaultLoadingCallback is wrapped too, so
            // its events are reported before any value is assigned.
            field = SdkLoadingCallback(value)
        }

    /**
     * platformId is not included in this text.
     */
    override fun toString(): String {
        return "MiniSdkConfig(env='$env', mode='$mode', loadingView=$loadingView, _loadingCallback=${loadingCallback}, gameModel=$gameModel, isTopBarShow=$isTopBarShow, topBarView=$topBarView, topBarCallback=$topBarCallback, authCallback=$authCallback, adConfigInfo=$adConfigInfo, loadingCallback=$loadingCallback, shareCallback=$shareCallback, oaid=$oaid)"
    }


}
