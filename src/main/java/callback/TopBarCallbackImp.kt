package callback

import android.util.Log
import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.topbar.TopBarCallback

/**
 * The host's top-bar callback: exit ends the game, more is logged.
 */
class TopBarCallbackImp : TopBarCallback {

    override fun close() {
        MiniSDK.killMiniGame()
    }

    override fun more() {
        Log.i("MiniSDK", "TopBar: more")
    }
}
