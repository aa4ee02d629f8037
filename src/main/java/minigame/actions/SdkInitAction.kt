package minigame.actions

import android.app.Application
import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.utils.DeviceUtil
import minigame.host.RuntimeTask
import kotlin.concurrent.thread

class SdkInitAction : () -> Unit {
    override fun invoke() {
        val logger = MiniSDK.logger
        val config = MiniSDK.config
        logger.log("init: config $config")
        val application: Application = MiniSDK.context
        // The background task runs on its own new thread, so init returns without waiting for it.
        thread { RuntimeTask(3, application)() }
        DeviceUtil.getOaId()
    }
}
