/*
 * Drives the host app under Robolectric: the manifest's MiniGameApplication inits the SDK, and
 * each test launches BaseScannerActivity with intent extras. Login info set by one test stays for
 * the next, so the tests run in name order and the first sees no account. The tests check the
 * SDK's error dialog, the runtime install and game start, the host's config, and
 * startMiniCoroutine.
 */
package minigame

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import auth.AuthCallbackImp
import callback.TopBarCallbackImp
import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.loading.SdkLoadingCallback
import com.minigame.sdk.tools.R
import kotlinx.coroutines.runBlocking
import minigame.Fixtures.RUNTIME
import minigame.Fixtures.await
import minigame.Fixtures.container
import minigame.Fixtures.gameBundle
import minigame.host.BaseScannerActivity
import minigame.host.ShareHandler
import minigame.host.startMiniCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import runtime.RuntimeLoader

/**
 * The host app as Android starts it: MiniGameApplication from the manifest, then its launcher.
 * The test without an account runs first, before any login.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class HostAppTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Touching Fixtures.backend starts the server once, before any launch reaches it.
            Fixtures.backend
        }
    }

    @Before
    fun attach() {
        // The SDK and container are pointed at this test's Application before anything launches.
        Fixtures.attach(RuntimeEnvironment.getApplication())
    }

    private fun launch(vararg extras: Pair<String, String>): ActivityController<BaseScannerActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), BaseScannerActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // setup() runs create, start and resume, so onCreate has already launched the start
        // coroutine when this returns.
        return Robolectric.buildActivity(BaseScannerActivity::class.java, intent).setup()
    }

    @Test
    fun a_launcherWithoutAccountShowsTheSdksMessage() {
        // installRuntime is synchronized on this same object, so it cannot run while the lock is
        // held; the activity is destroyed first, cancelling its scope.
        synchronized(RuntimeLoader.instance) { launch("gameId" to "g1").destroy() }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // After the lock is freed, sleeping and idling gives leftover work a chance to show a
        // dialog; none may appear.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Without a uid extra no login is set, so this start fails with the SDK's message asking
        // for setLoginInfo first.
        launch("gameId" to "g1")
        await("the error dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("先调用setLoginInfo()接口设置用户信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun b_launcherWithAccountInstallsTheRuntimeAndStartsTheGame() {
        // The uid extra makes BaseScannerActivity call setLoginInfo before starting g2.
        launch("gameId" to "g2", "uid" to "u2", "account" to "account", "nickName" to "nick", "token" to "token")
        await("the game's start") { gameBundle()?.getString("gameId") == "g2" }
        assertEquals("u2", gameBundle()!!.getString("uid"))
        // The start installed the runtime in the container.
        assertTrue(container.isInstall(RUNTIME, null))
    }

    @Test
    fun c_appStartInitsTheSdkWithTheHostsSettings() {
        // The config that MiniGameApplication's init produced.
        val config = MiniSDK.config
        assertEquals("1025", config.platformId)
        assertEquals("test", config.env)
        assertTrue(config.loadingCallback is SdkLoadingCallback)
        assertTrue(config.topBarCallback is TopBarCallbackImp)
        assertTrue(config.authCallback is AuthCallbackImp)
        assertTrue(config.shareCallback is ShareHandler)

        config.loadingCallback.onProgress(42)
        // The custom loading view shows progress as text in its progress view.
        assertEquals("自定义加载界面:42", config.loadingView!!.findViewById<TextView>(R.id.progress).text)
        config.loadingCallback.onLoadedFail("load failed")
        // The failure toast is posted to the main looper, so it is idled before reading the toast.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("load failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun d_startMiniCoroutineStartsTheBundlesGame() {
        // With only a uid the launcher sets the login and returns, since there is no gameId.
        launch("uid" to "u4")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // runBlocking waits for startMiniCoroutine, which takes the game id from the bundle; await
        // then polls until the container's gameBundle shows g4.
        runBlocking { startMiniCoroutine(activity, Bundle().apply { putString("gameId", "g4") }, activity) }
        await("the game's start") { gameBundle()?.getString("gameId") == "g4" }
    }
}
