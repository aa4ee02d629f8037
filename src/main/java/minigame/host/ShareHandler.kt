/*
 * Share callback handed to the SDK config. Kind 0, the kind ConfigInitializer uses, logs the
 * activity, share config and callback to logcat. Other kinds log only the activity through the SDK
 * logger.
 */
package minigame.host

import android.app.Activity
import android.util.Log
import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.share.ShareCallback
import com.m4399.minigame.sdk.share.ShareResultCallback

private const val TAG = "MiniSDK"

class ShareHandler(private val kind: Int) : ShareCallback() {

    override fun doShare(activity: Activity, shareConfig: String, callback: ShareResultCallback) {
        when (kind) {
            0 -> Log.i(TAG, "doShare $activity, $shareConfig, $callback")
            else -> MiniSDK.logger.log("doShare: activity $activity")
        }
    }
}
