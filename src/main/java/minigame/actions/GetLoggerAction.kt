package minigame.actions

import com.pm.api.AppManagerHelper

class GetLoggerAction: () -> Any? {
    /**
     * Returns the app manager's logger unchanged, typed as Any?.
     */
    override fun invoke(): Any? {
        val manager = AppManagerHelper.INSTANCE
        return manager.logger
    }
}
