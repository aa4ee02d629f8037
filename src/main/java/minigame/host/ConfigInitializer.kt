/*
 * Serves as the initializer block that BaseApplication passes to MiniSDK.init. Kind 0 fills in a
 * MiniSdkConfig: the "test" environment, "pub" mode, a custom loading view, and the loading,
 * top-bar, auth and share callbacks. Any other kind writes a string's bytes to an OutputStream.
 */
package minigame.host

import android.content.Context
import android.view.LayoutInflater
import auth.AuthCallbackImp
import callback.TopBarCallbackImp
import com.m4399.minigame.sdk.MiniSdkConfig
import com.minigame.sdk.tools.R
import java.io.OutputStream

/**
 * For kind 0, target is the MiniSdkConfig and payload a Context. For any other kind, target is an
 * OutputStream and payload the text.
 */
class ConfigInitializer(private val kind: Int, private val payload: Any) : (Any) -> Unit {
    override fun invoke(target: Any) {
        when (kind) {
            0 -> {
                // A target of the wrong type fails here with ClassCastException, before any field
                // is set.
                val config = target as MiniSdkConfig
                //设置服务环境
                config.env = "test"
                //设置游戏模式
                config.mode = "pub"
                val context = payload as Context
                // Inflates with no parent, so the view has no layout params until the SDK attaches
                // it. LoadingListener later casts this view to ViewGroup and looks up
                // R.id.progress in it, so the layout's root must be a ViewGroup that contains that
                // id.
                val loadingView = LayoutInflater.from(context).inflate(R.layout.custom_loading, null)
                config.loadingView = loadingView
                // The listener gets the same config so it can reach loadingView when progress
                // arrives.
                config.loadingCallback = LoadingListener(config, context)
                config.isTopBarShow = true
                config.topBarCallback = TopBarCallbackImp()
                config.authCallback = AuthCallbackImp(context)
                // Kind 0 makes ShareHandler log the full share details to logcat.
                config.shareCallback = ShareHandler(0)
            }
            else -> {
                val outputStream = target as OutputStream
                val text = payload as String
                // Kotlin's toByteArray encodes as UTF-8. The stream is neither flushed nor closed
                // here.
                outputStream.write(text.toByteArray())
            }
        }
    }
}
