/*
 * Receives the SDK's loading events for the custom loading view. Most events are only logged.
 * Progress updates the text in the view that ConfigInitializer inflated, and a load failure is
 * shown as a Toast on the main thread.
 */
package minigame.host

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import com.m4399.minigame.sdk.MiniSdkConfig
import com.m4399.minigame.sdk.loading.LoadingCallback
import com.minigame.sdk.tools.R

private const val TAG = "MiniSDK"

class LoadingListener(val config: MiniSdkConfig, val context: Context) : LoadingCallback {

    override fun onFinish() {
        Log.d(TAG, "onFinish")
    }

    override fun onLoadedData(gameModel: Any) {
        Log.d(TAG, "onLoadedData: $gameModel")
    }

    override fun onLoadedFail(message: String) {
        Log.e(TAG, "onLoadedFail: $message")
        // Posting to the main looper lets the Toast be shown whichever thread reports the failure.
        Handler(Looper.getMainLooper()).post(MessageTask(context, message))
    }

    override fun onProgress(progress: Int) {
        // This touches views directly, so the SDK must call onProgress on the UI thread.
        val loading = config.loadingView as ViewGroup
        val progressText = loading.findViewById<TextView>(R.id.progress)
        // Shows the raw number, e.g. progress 42 displays "自定义加载界面:42".
        progressText.text = "自定义加载界面:$progress"
    }

    override fun onShow(gameActivity: Activity) {
        Log.d(TAG, "onShow gameActivity $gameActivity")
    }
}
