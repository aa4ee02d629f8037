/*
 * Checks MiniSDK.init called by hand in the host's main process, which refuses container version
 * 473 and accepts 474, and the reflective invoke helper.
 */
package minigame

import android.app.Application
import android.content.Context
import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.utils.invoke
import minigame.Fixtures.RUNTIME
import minigame.Fixtures.await
import minigame.Fixtures.container
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * MiniSDK.init in the host's main process, called by hand, and the reflection its process lookups
 * rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkInitTest {

    /**
     * Two overloads that differ only in the type of their first parameter, so only the argument
     * types can choose between them.
     */
    @Suppress("unused")
    class Overloads {
        fun pick(a: Int, b: Int) = "int"
        fun pick(a: String, b: Int) = "string"
    }

    @Test
    fun initNeedsContainer474ThenAppliesTheConfigInstallsTheRuntimeAndStoresTheOaid() {
        val app = RuntimeEnvironment.getApplication()
        // Reading the property is enough to have the backend serving before init asks it for the
        // runtime.
        Fixtures.backend
        container.attachBaseContext(app)
        container.versionCode = 473
        assertThrows(RuntimeException::class.java) { MiniSDK.init(app, "1025") }

        container.versionCode = 474
        MiniSDK.init(app, "1025") {
            env = "test"
            oaid = "oaid-1"
        }
        assertEquals("test", MiniSDK.config.env)
        await("the runtime install") { container.isInstall(RUNTIME, null) }
        val prefs = app.getSharedPreferences("temp", Context.MODE_PRIVATE)
        await("the stored oaid") { prefs.getString("KEY_OAID", "") == "oaid-1" }
    }

    @Test
    fun reflectionCallsTheOverloadThatEveryArgumentFits() {
        // A String first argument must select pick(String, Int) and an Int must select the Int
        // overload.
        assertEquals("string", Overloads().invoke("pick", "x", 1))
        assertEquals("int", Overloads().invoke("pick", 2, 1))
    }
}
