package minigame

import android.content.Intent
import minigame.Fixtures.RUNTIME
import minigame.Fixtures.container
import minigame.host.BaseScannerActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The README's start command, not a test: Robolectric is the Android host that creates
 * MiniGameApplication from the manifest, with the stand-in backend serving it, and launches
 * BaseScannerActivity with -DgameId and the account in -Duid, -Daccount, -DnickName, -Dtoken.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppStart {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            Fixtures.backend
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, BaseScannerActivity::class.java)
        listOf("gameId", "uid", "account", "nickName", "token").forEach { key ->
            System.getProperty(key)?.let { intent.putExtra(key, it) }
        }
        Robolectric.buildActivity(BaseScannerActivity::class.java, intent).setup()
        Fixtures.await("the game's start or an error") {
            container.isAppRunning(RUNTIME, null) || ShadowAlertDialog.getLatestAlertDialog() != null
        }
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Error dialog: ${shadowOf(it).message}") }
        Fixtures.gameBundle()?.let { game -> println("Started $RUNTIME with gameBundle ${game.keySet().sorted().associateWith { game.get(it) }}") }
        println("The backend's tracker kept: ${Fixtures.backend.devices}")
    }
}
