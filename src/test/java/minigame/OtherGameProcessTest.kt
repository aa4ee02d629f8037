/*
 * Checks that MiniSDK.init, in a container game process, applies its config block at once and
 * follows the started game's activities.
 */
package minigame

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.m4399.minigame.sdk.MiniSDK
import minigame.Fixtures.RUNTIME
import minigame.Fixtures.container
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication

/**
 * MiniSDK.init in a mini-game process of the container other than ":AppPlugin".
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OtherGameProcessTest {

    @Test
    fun configIsAppliedAtOnceAndTheGamesActivitiesAreFollowed() {
        val app = RuntimeEnvironment.getApplication()
        // The stub container counts any process name containing :AppPlugin as a game process, so
        // :AppPlugin1 qualifies.
        ShadowApplication.setProcessName("${app.packageName}:AppPlugin1")
        Fixtures.attach(app)
        MiniSDK.init(app, "1025") { env = "test" }
        assertEquals("test", MiniSDK.config.env)

        container.start(RUNTIME, Fixtures.gameParam("uid" to "u1"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Idling the main looper runs the work posted while the activity was created, before the
        // top bar is looked for.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(Fixtures.topBarOf(activity))
    }
}
