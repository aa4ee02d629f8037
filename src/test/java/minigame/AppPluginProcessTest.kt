/*
 * Runs the SDK under Robolectric as if in the container's ":AppPlugin" process. Before each test
 * it sets the process name, attaches the new Application, inits the SDK on the first test only,
 * then installs and starts the runtime so its game application gets created. The tests check that
 * the config block waits for that creation, that resumed activities get the draggable top bar
 * wired to the configured callback, that loading callbacks report events to the backend, and that
 * share results reach their callback once. They also check that sendResultAfterShare restarts the
 * right package.
 */
package minigame

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.share.ShareResultCallback
import com.m4399.minigame.sdk.topbar.TopBarCallback
import com.minigame.sdk.tools.R
import minigame.Fixtures.RUNTIME
import minigame.Fixtures.await
import minigame.Fixtures.container
import minigame.Fixtures.gameBundle
import minigame.Fixtures.started
import minigame.Fixtures.topBarOf
import minigame.callback.SdkCallback
import minigame.host.ConfigInitializer
import minigame.host.ShareHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication
import runtime.AppLifecycleCallback

/**
 * The SDK in the container's ":AppPlugin" process, where the host app inits it the same way and the
 * container then starts the runtime.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppPluginProcessTest {

    /** The fields a runtime's game model has. */
    @Suppress("unused")
    class GameModel(val firm_id: String, val extra: String, val app_source: Int, val game_id: String)

    companion object {
        /**
         * The env read right after MiniSDK.init, before any runtime start; null also means init
         * has not run yet in this JVM.
         */
        private var envBeforeStart: String? = null

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Touching Fixtures.backend starts the backend server once, before any test talks to
            // it.
            Fixtures.backend
        }
    }

    @Before
    fun startGame() {
        val app = RuntimeEnvironment.getApplication()
        // With this process name, MiniSDK.init defers the config block instead of running it at
        // once.
        ShadowApplication.setProcessName("${app.packageName}:AppPlugin")
        Fixtures.attach(app)
        // Init runs only for the first test; later tests reuse the config it made and the
        // envBeforeStart it recorded.
        if (envBeforeStart == null) {
            MiniSDK.init(app, "1025", ConfigInitializer(0, app))
            envBeforeStart = MiniSDK.config.env
        }
        // AppLifecycleCallback registers its activity callbacks on this context, so it must be the
        // current test's Application.
        AppLifecycleCallback.context = app
        container.install(RUNTIME, Fixtures.runtimeApk(1).path, null)
        // Starting the runtime creates its game application, which runs the deferred config block
        // and lets SdkCallback keep this gameBundle.
        container.start(RUNTIME, Fixtures.gameParam("uid" to "u1", "platformId" to "1025", "env" to "test", "gameId" to "g1"))
    }

    /**
     * setup() creates, starts and resumes the activity; idling the main looper runs posted work
     * such as TopBarInitTask.
     */
    private fun resumedActivity() = Robolectric.buildActivity(Activity::class.java).setup()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun configIsAppliedOnlyOnceTheGameAppIsCreated() {
        // Init leaves "online"; only after the game app is created is the config changed to
        // "test".
        assertEquals("online", envBeforeStart)
        assertEquals("test", MiniSDK.config.env)
        // SdkCallback read uid from the start param's gameBundle in beforeApplicationCreate.
        assertEquals("u1", SdkCallback.getGameBundle().getString("uid"))
    }

    @Test
    fun resumedGameActivityHasTheTopBarUnlessHiddenOrTurnedOff() {
        val controller = resumedActivity()
        assertNotNull(topBarOf(controller.get()))
        MiniSDK.hideTopBarView()
        // Bars are only added or removed in onActivityResumed, so each change needs a pause and
        // resume to take effect.
        controller.pause().resume()
        assertNull(topBarOf(controller.get()))
        MiniSDK.showTopBarView()
        // Showing again is not enough while isTopBarShow is false.
        MiniSDK.config.isTopBarShow = false
        controller.pause().resume()
        assertNull(topBarOf(controller.get()))
        MiniSDK.config.isTopBarShow = true
        // With both allowing it, a new bar is added, since the old one was taken out of topBars.
        controller.pause().resume()
        assertNotNull(topBarOf(controller.get()))
    }

    @Test
    fun topBarExitAndMoreReachTheConfiguredCallback() {
        val calls = mutableListOf<String>()
        // The config outlives this test, so the original callback is put back in finally.
        val configured = MiniSDK.config.topBarCallback
        MiniSDK.config.topBarCallback = object : TopBarCallback {
            override fun close() {
                calls += "close"
            }

            override fun more() {
                calls += "more"
            }
        }
        try {
            // A bar created after the swap gets the recording callback, because DraggableTopBar is
            // given config.topBarCallback when it is built.
            val bar = topBarOf(resumedActivity().get())!!
            // Exit then more must reach close then more, in that order.
            bar.findViewById<View>(R.id.iv_exit).performClick()
            bar.findViewById<View>(R.id.iv_more).performClick()
            assertEquals(listOf("close", "more"), calls)
        } finally {
            MiniSDK.config.topBarCallback = configured
        }
    }

    @Test
    fun draggingMovesTheBarAndStopsAtTheScreenEdges() {
        val activity = resumedActivity().get()
        val bar = topBarOf(activity)!!
        val view = bar.view!!
        // Touches start at the view's centre; each move is given as an offset from that down
        // point.
        val x = view.left + view.width / 2f
        val y = view.top + view.height / 2f
        fun touch(action: Int, dx: Float, dy: Float) = bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + dx, y + dy, 0))
        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, -100f, 50f)
        // Repeating the same point adds nothing, so the margins equal the total offset: 100 px
        // left gives rightMargin 100 and 50 px down gives topMargin 50, the bar being anchored
        // top-right.
        touch(MotionEvent.ACTION_MOVE, -100f, 50f)
        assertEquals(100, bar.layoutParams.rightMargin)
        assertEquals(50, bar.layoutParams.topMargin)

        // A huge drag left and down is clamped at the far edges.
        touch(MotionEvent.ACTION_MOVE, -100_000f, 100_000f)
        val screen = DisplayMetrics().also { activity.windowManager.defaultDisplay.getRealMetrics(it) }
        assertEquals(screen.widthPixels - view.width, bar.layoutParams.rightMargin)
        // The top limit also subtracts the status bar height.
        assertEquals(screen.heightPixels - view.height - activity.resources.getDimensionPixelSize(
            activity.resources.getIdentifier("status_bar_height", "dimen", "android")), bar.layoutParams.topMargin)
        // Dragging far right and up clamps both margins at 0.
        touch(MotionEvent.ACTION_MOVE, 100_000f, -100_000f)
        assertEquals(0, bar.layoutParams.rightMargin)
        assertEquals(0, bar.layoutParams.topMargin)
    }

    @Test
    fun loadingCallbacksReportTheirEventsWithTheGamesUser() {
        // The event list is shared with other tests, so it is emptied first.
        Fixtures.backend.events.clear()
        val callback = MiniSDK.config.loadingCallback
        callback.onLoadedData(GameModel("firm-1", "svc", 1, "g1"))
        callback.onLoadedData(GameModel("firm-1", "svc", 2, "g1"))
        callback.onLoadedFail("no network")
        callback.onFinish()
        // Events reach the backend from other threads, so the test polls the main looper until all
        // five have arrived.
        await("the events") { Fixtures.backend.events.size >= 5 }
        val events = Fixtures.backend.events.map { JSONObject(it) }
        // Types are sorted because the events may arrive in any order.
        assertEquals(listOf("finish", "loadedFail", "show", "start", "start"), events.map { it.getJSONObject("event").getString("type") }.sorted())
        // Every event carries the game's user u1 and platform 1025, and the firm_id and extra of
        // the model.
        events.forEach {
            assertEquals("u1", it.getJSONObject("user").getString("id"))
            assertEquals("1025", it.getJSONObject("user").getString("platform_id"))
            assertEquals("firm-1", it.getJSONObject("event").getString("firm_id"))
            assertEquals("svc", it.getString("svc_extra"))
        }
    }

    @Test
    fun shareReportsTheResultOnceToItsSourceOnResume() {
        val results = mutableListOf<String>()
        val recorder = object : ShareResultCallback {
            override fun onSuccess(message: String) {
                results += "success $message"
            }

            override fun onFail(message: String) {
                results += "fail $message"
            }
        }
        val controller = resumedActivity()
        val game = gameBundle()!!
        fun resumeWith(source: Int, result: Int) {
            game.putInt("shareSource", source)
            game.putInt("shareResult", result)
            controller.pause().resume()
        }
        // Registering through ShareHandler alone reports nothing on resume and leaves shareResult
        // in the game bundle.
        ShareHandler(0).registerShareCallback(controller.get(), recorder)
        resumeWith(0, 0)
        assertTrue(results.isEmpty())
        assertTrue(game.containsKey("shareResult"))

        val shares = MiniSDK.config.shareCallback
        // Result 0 reports onSuccess, -3 and -2 report onFail, each with its own message, once per
        // share; shareResult is then removed from the game bundle.
        for ((result, reported) in listOf(0 to "success 分享成功 0", -3 to "fail 分享失败", -2 to "fail 分享取消")) {
            shares.share(controller.get(), "{}", recorder)
            resumeWith(0, result)
            assertEquals(listOf(reported), results)
            assertFalse(gameBundle()!!.containsKey("shareResult"))
            results.clear()
        }
    }

    @Test
    fun sendResultAfterShareRestartsTheRuntimeOrTheRunningUnityGameWithTheResult() {
        // The same result bundle goes first to a game run by the runtime, then to a Unity game.
        val result = Bundle().apply { putInt("shareResult", 0) }
        var before = started.size
        MiniSDK.sendResultAfterShare("g1", result)
        await("the restart") { started.size > before }
        // The pause lets any second start show up before checking that only the runtime was
        // restarted.
        Thread.sleep(300)
        assertEquals(listOf(RUNTIME), started.drop(before))
        // The runtime's new gameBundle carries the shareResult that was sent.
        assertEquals(0, gameBundle()!!.getInt("shareResult", -1))

        // Listing g2 in the runtime's Unity games file makes the SDK restart com.unity.g2 rather
        // than the runtime.
        Fixtures.writeUnityGames("g2" to "com.unity.g2")
        container.start("com.unity.g2", Fixtures.gameParam("gameId" to "g2"))
        before = started.size
        MiniSDK.sendResultAfterShare("g2", result)
        await("the Unity game's restart") { started.size > before }
        assertEquals("com.unity.g2", started.last())
        assertEquals(0, gameBundle("com.unity.g2")!!.getInt("shareResult", -1))
    }
}
