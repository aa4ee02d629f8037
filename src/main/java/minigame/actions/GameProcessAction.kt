/*
 * Runs one of two SDK steps, chosen by kind, and casts the two untyped arguments to the types that
 * step expects.
 */
package minigame.actions

import android.app.Application
import android.os.Bundle
import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.MiniSdkConfig
import com.pm.api.AppManagerHelper
import runtime.AppCallbackImpl
import runtime.AppLifecycleCallback

// kind 0: apply the config block and register the app callbacks; otherwise forward a share result
class GameProcessAction(private val kind: Int, private val first: Any?, private val second: Any?) : () -> Unit {

    fun execute() {
        when (kind) {
            0 -> {
                val block = first as (MiniSdkConfig) -> Unit

                block(MiniSDK.config)
                // The context is assigned before AppLifecycleCallback is registered, so it is
                // already set when the object is handed to the app manager.
                AppLifecycleCallback.context = second as Application
                AppManagerHelper.INSTANCE.registerAppCallback(AppLifecycleCallback)

                AppManagerHelper.INSTANCE.registerAppCallback(AppCallbackImpl())
            }
            else -> {
                // Every kind other than 0 lands here, and first must be a String and second a
                // Bundle.
                MiniSDK.sendResultAfterShare(first as String, second as Bundle)
            }
        }
    }

    /**
     * Lets the action be passed as a plain () -> Unit.
     */
    override fun invoke() {
        execute()
    }
}
