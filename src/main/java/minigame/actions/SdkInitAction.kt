/*
 * Logs the SDK config, runs RuntimeTask kind 3 on a new thread, then requests the OAID without
 * waiting.
 */
package minigame.actions

import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.utils.DeviceUtil
import minigame.host.RuntimeTask
import kotlin.concurrent.thread

class SdkInitAction : () -> Unit {
    override fun invoke() {
        MiniSDK.logger.log("init: config ${MiniSDK.config}")
        thread { RuntimeTask(3, MiniSDK.context)() }
        DeviceUtil.getOaId()
    }
}
