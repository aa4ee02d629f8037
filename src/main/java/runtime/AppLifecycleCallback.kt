package runtime

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.ViewGroup
import com.m4399.minigame.sdk.MiniSDK
import com.pm.api.AppCallback
import java.util.WeakHashMap

/**
 * Once the game's application is created, follows its activities: each resumed activity gets one
 * DraggableTopBar while the config shows the top bar and it is not hidden, and loses it when hidden.
 */
object AppLifecycleCallback : AppCallback, Application.ActivityLifecycleCallbacks {

    /**
     * The host Application, set before this is registered.
     */
    lateinit var context: Application

    @Volatile
    var isTopBarHidden = false

    private val topBars = WeakHashMap<Activity, DraggableTopBar>()

    override fun afterApplicationCreate(packageName: String, application: Application) {
        // Followed once, however often the game's application is created.
        context.unregisterActivityLifecycleCallbacks(this)
        context.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        val config = MiniSDK.config
        val topBar = topBars[activity]
        if (config.isTopBarShow && !isTopBarHidden) {
            if (topBar == null) {
                val bar = DraggableTopBar(context, activity, config.topBarView, config.topBarCallback)
                activity.addContentView(
                    bar,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
                topBars[activity] = bar
            }
        } else if (topBar != null) {
            (topBar.parent as ViewGroup).removeView(topBar)
            topBars.remove(activity)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        topBars.remove(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
