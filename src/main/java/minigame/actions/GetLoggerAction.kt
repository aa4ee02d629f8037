package minigame.actions

import com.pm.api.AppManagerHelper
import com.pm.api.Logger

class GetLoggerAction: () -> Logger {
    /**
     * Returns the app manager's logger unchanged.
     */
    override fun invoke(): Logger {
        return AppManagerHelper.INSTANCE.logger
    }
}
