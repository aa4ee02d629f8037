/*
 * Sets up the host Application. Attaching the base context registers the app with AppManagerHelper
 * first, then initializes MiniSDK with "1025" and a ConfigInitializer that fills in the SDK
 * config. onCreate checks the companion marker to decide whether to hand the instance to
 * MiniGameApplication.
 */
package minigame.host

import android.app.Application
import android.content.Context
import com.m4399.minigame.app.MiniGameApplication
import com.m4399.minigame.sdk.MiniSDK
import com.pm.api.AppManagerHelper

abstract class BaseApplication : Application() {

    /**
     * Opens the private "config" SharedPreferences on first access only, through RuntimeTask kind
     * 0, which casts the payload back to BaseApplication.
     */
    private val configPref by lazy(RuntimeTask(0, this))

    override fun onCreate() {
        super.onCreate()
        // With marker at 15, the first branch runs, so MiniGameApplication.application is not
        // assigned here.
        when (marker) {
            15 -> {
            }
            else -> {
                MiniGameApplication.application = this
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base).also {
            AppManagerHelper.INSTANCE.attachBaseContext(this@BaseApplication)
        }
        // Runs after super.attachBaseContext, so the base context is attached before the SDK sees
        // this instance; the raw base context goes to ConfigInitializer for inflating views.
        MiniSDK.init(this, "1025", ConfigInitializer(0, base))
    }

    companion object {

        // selects whether onCreate hands the instance to MiniGameApplication
        val marker = 15
    }
}
