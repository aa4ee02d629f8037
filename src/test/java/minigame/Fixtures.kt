package minigame

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import backend.BackendServer
import com.m4399.minigame.sdk.MiniSDK
import com.pm.api.AppCallback
import com.pm.api.AppManagerHelper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import runtime.DraggableTopBar
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the tests share in one test class's JVM: the stand-in backend, the packages the container
 * started, and waiting on work that other threads finish.
 */
object Fixtures {

    const val RUNTIME = "com.minigame.sdk.runtime"

    val container: AppManagerHelper = AppManagerHelper.INSTANCE

    /** Each package the container started, in order. */
    val started = CopyOnWriteArrayList<String>()

    var backend = BackendServer.start(runtimeApk(1), 1, "1.0.0")
        private set

    init {
        container.registerAppCallback(object : AppCallback {
            override fun afterApplicationCreate(packageName: String, application: Application) {
                started += packageName
            }
        })
    }

    fun runtimeApk(version: Int) = File(System.getProperty("runtime.dir"), "runtime-$version.apk")

    fun restartBackend() {
        backend.stop()
        backend = BackendServer.start(runtimeApk(1), 1, "1.0.0")
    }

    /**
     * Robolectric makes a new Application for each test: the SDK and the container follow it.
     */
    fun attach(app: Application) {
        container.attachBaseContext(app)
        MiniSDK.context = app
    }

    fun gameBundle(packageName: String = RUNTIME): Bundle? = container.getStartParam(packageName)?.getBundle("gameBundle")

    fun gameParam(vararg values: Pair<String, String>) = Bundle().apply {
        putBundle("gameBundle", Bundle().apply { values.forEach { putString(it.first, it.second) } })
    }

    /** The Unity games list as the runtime writes it: game id to package. */
    fun writeUnityGames(vararg games: Pair<String, String>) {
        val file = File(MiniSDK.context.filesDir, "norbeTo/$RUNTIME/$RUNTIME/shared_prefs/temp.xml")
        file.parentFile!!.mkdirs()
        file.writeText(games.joinToString("", "<map>", "</map>") { "<string name=\"${it.first}\">${it.second}</string>" })
    }

    fun topBarOf(activity: Activity): DraggableTopBar? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<DraggableTopBar>().singleOrNull()
    }

    /**
     * Runs what was posted to the main looper until condition holds, failing after ten seconds.
     */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
