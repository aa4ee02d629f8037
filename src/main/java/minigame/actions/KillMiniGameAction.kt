/*
 * Asks the app manager to kill the running mini-game when invoked.
 */
package minigame.actions

import com.pm.api.AppManagerHelper

class KillMiniGameAction: () -> Unit {
    override fun invoke() {
        AppManagerHelper.INSTANCE.killMiniGame()
    }

}
