package minigame.callback

import android.app.Application
import android.os.Bundle
import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.topbar.TopBarCallback
import com.pm.api.AppCallback
import com.pm.api.AppManagerHelper

/**
 * The SDK's default top-bar callback, and the container callback that every container process
 * registers: it keeps the created game's gameBundle, which getGameBundle() gives.
 */
class SdkCallback : TopBarCallback, AppCallback {

    override fun close() {
        MiniSDK.killMiniGame()
    }

    override fun more() {
        MiniSDK.logger.log("TopBar: more")
    }

    override fun beforeApplicationCreate(packageName: String, application: Application) {
        gameBundle = AppManagerHelper.INSTANCE.getStartParam(packageName)?.getBundle("gameBundle") ?: Bundle()
    }

    companion object {

        @Volatile
        private var gameBundle = Bundle()

        /**
         * The running game's gameBundle, empty until a game is created in this process.
         */
        fun getGameBundle(): Bundle = gameBundle
    }
}
