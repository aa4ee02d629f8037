package minigame.host

import android.app.Activity
import android.os.Bundle
import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.auth.AccountInfo
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The host's launcher. The camera that scans a game's code is a device and is not built here: the
 * scanned game id comes in the launching intent (extra "gameId"), with the account to log in with
 * (uid, account, nickName, token) when there is one.
 */
open class BaseScannerActivity : Activity() {

    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras ?: Bundle()
        val uid = extras.getString("uid")
        if (uid != null) {
            MiniSDK.setLoginInfo(
                AccountInfo(uid, extras.getString("account", ""), extras.getString("nickName", ""), extras.getString("token", ""))
            )
        }
        val gameId = extras.getString("gameId") ?: return
        scope.launch { startMiniWithErrorDialog(this@BaseScannerActivity, gameId, extras) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
