package minigame.host

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import com.m4399.minigame.sdk.MiniSDK
import kotlinx.coroutines.CancellationException
import runtime.RuntimeLoader

/**
 * Any failure in loading the runtime or starting the game is shown in a dialog instead of being
 * thrown; a cancelled scope (the activity destroyed) shows none. The caller must resume on a
 * thread that can show UI.
 */
suspend fun startMiniWithErrorDialog(activity: BaseScannerActivity, gameId: String, bundle: Bundle) {
    try {
        RuntimeLoader.runSuspending(activity)
        MiniSDK.startMiniById(activity, gameId, bundle)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.e("BaseScannerActivity", "start error", e)
        AlertDialog.Builder(activity)
                .setTitle("出错信息")
                .setMessage(e.message)
                .create()
                .show()
    }
}
