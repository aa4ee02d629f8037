package minigame.callback

import android.app.Application
import com.pm.api.AppCallback

/**
 * The container callback through which the ":AppPlugin" process defers its config block until the
 * game's application is created. The process creates it once, so the block runs once.
 */
class DeferredConfigCallback(private val block: () -> Unit) : AppCallback {

    private var created = false

    override fun afterApplicationCreate(packageName: String, application: Application) {
        if (!created) {
            created = true
            block()
        }
    }
}
