/*
 * Holds a context, game id and params bundle, and starts that mini-game by id when invoked.
 */
package minigame.actions

import android.content.Context
import android.os.Bundle
import com.m4399.minigame.sdk.MiniSDK

class StartMiniGameAction(private val context: Context, private val gameId: String, private val params: Bundle) : () -> Unit {
    override fun invoke() {
        MiniSDK.startMiniById(context, gameId, params)
    }
}
