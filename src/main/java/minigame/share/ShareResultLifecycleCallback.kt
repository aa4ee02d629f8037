/*
 * Passes a pending share result to a ShareResultCallback on the next activity resume. The result
 * is reported only when the stored share source equals this callback's source, and the callback
 * then unregisters itself.
 */
package minigame.share

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.share.ShareResultCallback
import com.pm.api.AppManagerHelper

class ShareResultLifecycleCallback(
    var shareCallback: ShareResultCallback,
    val source: Int
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {
        
        // The !! throws if the app manager holds no start parameters for this package.
        val pack = AppManagerHelper.INSTANCE.getStartParam(activity.packageName)!!
        val extras = pack.getBundle("gameBundle") ?: Bundle()
        
        if (extras.containsKey("shareSource") && extras.containsKey("shareResult")) {
            val shareSource = extras.getInt("shareSource", -100)
            val shareResult = extras.getInt("shareResult", -100)

            MiniSDK.logger.log("shareSource: $shareSource -- source: $source -- shareResult: $shareResult")
            
            if (shareSource == source) {
                // Any code other than 0, -3 or -2 triggers no callback, but the keys below are
                // still cleared.
                when (shareResult) {
                    0 -> {
                        shareCallback.onSuccess("分享成功 $source")
                    }
                    -3 -> {
                        shareCallback.onFail("分享失败")
                    }
                    -2 -> {
                        shareCallback.onFail("分享取消")
                    }
                }
                // The keys are removed and the parameters written back, so a later read does not
                // see this result again.
                extras.remove("shareResult")
                extras.remove("shareSource")
                pack.putBundle("gameBundle", extras)
                AppManagerHelper.INSTANCE.updateStartParam(activity.packageName, pack)
            }
        }
        
        // This runs on every resume, whether or not a result matched, so each instance handles
        // only one resume.
        activity.application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStarted(activity: Activity) {
        
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStopped(activity: Activity) {
        
    }
}
