/*
 * Tests the SDK, under Robolectric, as the host app's main process uses it. Fixtures supplies the
 * local HTTPS backend, the stub container and the list of started packages. Before any test runs
 * the backend is touched, the first test also waits for the runtime install that the application's
 * own init began, and every test then attaches Fixtures to the application Robolectric gives it.
 * The backend, the container and MiniSDK.config are shared objects. So tests count starts against
 * a snapshot of started.size, and tests that change the config or the offered runtime restore them
 * in finally, because other tests assert the test-env host and runtime version 1.
 */
package minigame

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.Settings
import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.auth.AccountInfo
import com.m4399.minigame.sdk.loading.RuntimeLoadingActivity
import com.minigame.sdk.api.StartParam
import minigame.Fixtures.RUNTIME
import minigame.Fixtures.await
import minigame.Fixtures.container
import minigame.Fixtures.gameBundle
import minigame.Fixtures.started
import minigame.device.DeviceUuidProvider
import minigame.host.BaseScannerActivity
import minigame.host.RuntimeTask
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import runtime.EventReporter
import runtime.RuntimeLoader
import com.m4399.minigame.sdk.utils.DeviceUtil
import java.io.File

/**
 * The SDK in the host's main process, inited by the manifest's MiniGameApplication.
 */
@RunWith(RobolectricTestRunner::class)
class HostProcessTest {

    /**
     * Kept in the companion because JUnit makes a new instance of the class for every test, so
     * only the first test waits for the init's install.
     */
    companion object {
        private var initInstallDone = false

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // The value is unused: only reading the property matters, so that the backend exists
            // before any test runs.
            Fixtures.backend
        }
    }

    private lateinit var app: Application

    @Before
    fun attach() {
        if (!initInstallDone) {
            // A positive versionCode in the loader's local config is taken as the sign that the
            // init's install has finished.
            await("the init's runtime install") { RuntimeLoader.localConfig.versionCode > 0 }
            initInstallDone = true
        }
        app = RuntimeEnvironment.getApplication()
        Fixtures.attach(app)
    }

    @Test
    fun loginWritesBackTheDeviceIdTheTrackerKept() {
        // The tracker stub keeps the first udid it sees for each android_id, so this first login
        // only has to register the current DeviceUtil.udid under device-new.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-new")
        MiniSDK.setLoginInfo(AccountInfo("u1", "account", "nick", "token"))
        await("the tracker") { Fixtures.backend.devices["device-new"] == DeviceUtil.udid }

        // Seeding old-id under device-old makes the next login's udid differ from the kept one.
        // The tracker then answers changed with old_did old-id, and the SDK is expected to store
        // that id under KEY_UUID in the temp prefs.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-old")
        Fixtures.backend.devices["device-old"] = "old-id"
        MiniSDK.setLoginInfo(AccountInfo("u1", "account", "nick", "token"))
        val prefs = app.getSharedPreferences("temp", Context.MODE_PRIVATE)
        await("the old id written back") { prefs.getString("KEY_UUID", "") == "old-id" }
    }

    @Test
    fun startMiniByIdStartsTheRuntimeOnceWithTheGameBundle() {
        RuntimeLoader.instance.installRuntime(app)
        MiniSDK.setLoginInfo(AccountInfo("u1", "account", "nick", "token"))
        MiniSDK.config.adConfigInfo = JSONObject().put("adUnit", "unit-1")
        val before = started.size

        MiniSDK.startMiniById(app, "g1")

        await("the start") { started.size > before }
        // The pause lets a second, unwanted start land, so the drop(before) comparison proves the
        // runtime started exactly once.
        Thread.sleep(300)
        assertEquals(listOf(RUNTIME), started.drop(before))
        // The bundle is expected to carry the login's uid and token (as mgcToken), the adUnit from
        // config.adConfigInfo and the host of env test.
        val game = gameBundle()!!
        assertEquals("g1", game.getString("gameId"))
        assertEquals("u1", game.getString("uid"))
        assertEquals("token", game.getString("mgcToken"))
        assertEquals("unit-1", game.getString("adUnit"))
        assertEquals("https://mgc-api-test.minigame.example/sdk", game.getString("host"))
        assertEquals("1.0.68", game.getString("hostVersion"))
    }

    @Test
    fun startMiniByIdOpensTheLoadingScreenWithoutRuntimeAndResumesARunningUnityGame() {
        MiniSDK.setLoginInfo(AccountInfo("u1", "account", "nick", "token"))
        MiniSDK.startMiniById(app, "g2")
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity on the next
        // line reads that same intent.
        await("the loading screen") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(RuntimeLoadingActivity::class.java.name, intent.component!!.className)
        assertEquals("g2", intent.extras!!.getBundle("gameBundle")!!.getString("gameId"))

        // A Unity game already runs with a saved param; startMiniById is expected to start that
        // Unity package again and leave its param exactly as saved.
        Fixtures.writeUnityGames("g3" to "com.unity.g3")
        val saved = Fixtures.gameParam("gameId" to "g3")
        container.start("com.unity.g3", saved)
        val before = started.size
        MiniSDK.startMiniById(app, "g3")
        await("the Unity game's start") { started.size > before }
        assertEquals("com.unity.g3", started.last())
        assertEquals(saved, container.getStartParam())
    }

    @Test
    fun loadingScreenStartsTheGameOnceInstalledAndNotOnceLeftAndToastsAnError() {
        val intent = Intent(app, RuntimeLoadingActivity::class.java).putExtras(Fixtures.gameParam("gameId" to "g5"))
        val before = started.size
        // The activity goes through setup, pause and stop while the monitor of
        // RuntimeLoader.instance is held, so the screen has been left when the install is seen
        // below.
        synchronized(RuntimeLoader.instance) {
            Robolectric.buildActivity(RuntimeLoadingActivity::class.java, intent).setup().pause().stop()
        }
        await("the install") { container.isInstall(RUNTIME, null) }
        // After the install, 300 ms pass and the count must not have moved, since the loading
        // screen was already stopped.
        Thread.sleep(300)
        assertEquals(before, started.size)

        Robolectric.buildActivity(RuntimeLoadingActivity::class.java, intent).setup()
        await("the start") { started.size > before }
        assertEquals("g5", gameBundle()!!.getString("gameId"))

        MiniSDK.clearData()
        // After clearData the backend advertises a made-up md5 for the same file, and the error
        // toast is expected. The finally calls offer, which recomputes the md5 from the file, so
        // later tests get a valid runtime again.
        Fixtures.backend.runtimeMd5 = "0".repeat(32)
        try {
            Robolectric.buildActivity(RuntimeLoadingActivity::class.java, intent).setup()
            await("the error toast") { ShadowToast.getTextOfLatestToast() == "运行环境错误" }
        } finally {
            Fixtures.backend.offer(Fixtures.runtimeApk(1), 1, "1.0.0")
        }
    }

    @Test
    fun runtimeInstallsFirstUpgradesOnlyToAHigherVersionAndRefusesABadMd5() {
        fun installedVersion() = container.getPackageInfo(RUNTIME, null)?.versionCode
        try {
            MiniSDK.clearData()
            // The task runs on the test thread and the assert follows at once, so the install must
            // be done within that call.
            RuntimeTask(3, app)()
            assertEquals(1, installedVersion())
            assertEquals(1, RuntimeLoader.loadLocalConfig(app).versionCode)

            // Version 2 is offered while the runtime is marked running. The version stays 1 until
            // killMiniGame empties the stub's running set, after which the same task upgrades to
            // 2.
            Fixtures.backend.offer(Fixtures.runtimeApk(2), 2, "1.0.1")
            container.start(RUNTIME, Fixtures.gameParam("gameId" to "g7"))
            RuntimeTask(3, app)()
            assertEquals(1, installedVersion())
            container.killMiniGame()
            RuntimeTask(3, app)()
            assertEquals(2, installedVersion())

            // Offering version 1 again checks there is no downgrade, since 1 is not higher than
            // the installed 2.
            Fixtures.backend.offer(Fixtures.runtimeApk(1), 1, "1.0.0")
            RuntimeTask(3, app)()
            assertEquals(2, installedVersion())

            MiniSDK.clearData()
            Fixtures.backend.offer(Fixtures.runtimeApk(2), 2, "1.0.1")
            // runtimeMd5 is set after offer because offer overwrites it with the file's real md5.
            Fixtures.backend.runtimeMd5 = "0".repeat(32)
            RuntimeTask(3, app)()
            assertNull(installedVersion())
        } finally {
            Fixtures.backend.offer(Fixtures.runtimeApk(1), 1, "1.0.0")
        }
    }

    @Test
    fun aFailedLogSendIsQueuedAndSentWithTheNext() {
        RuntimeLoader.instance.installRuntime(app)
        EventReporter.firmId = "firm-1"
        val prefs = app.getSharedPreferences("temp", Context.MODE_PRIVATE)
        // With the server stopped the send fails, and the event is expected to be kept in the logs
        // string set of the temp prefs.
        Fixtures.backend.stop()
        EventReporter.report("click", "")
        await("the queued event") { prefs.getStringSet("logs", emptySet())!!.size == 1 }

        Fixtures.restartBackend()
        // Once the backend is back, this report is expected to send the queued click along with
        // exit and to empty the set.
        EventReporter.report("exit", "")
        await("both events sent") { prefs.getStringSet("logs", null)!!.isEmpty() }
        val types = Fixtures.backend.events.map { JSONObject(it).getJSONObject("event").getString("type") }
        // The backend splits each v1 payload into its objects; sorting makes the check independent
        // of the order the two events arrive in.
        assertEquals(listOf("click", "exit"), types.sorted())
    }

    @Test
    fun udidIsMadeOnceAndReadBackFromEachStore() {
        val made = DeviceUuidProvider()()
        assertEquals(made, DeviceUuidProvider()())
        DeviceUtil.filePaths.forEach { assertEquals(made, File(it, ".${app.packageName}_uuid").readText()) }
        // With the temp prefs cleared, the same id has to come back from another store, such as
        // the files checked above.
        app.getSharedPreferences("temp", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals(made, DeviceUuidProvider()())
    }

    @Test
    fun runtimePackageFollowsThePlatformAndHostTheEnv() {
        val config = MiniSDK.config
        try {
            config.platformId = "1028"
            assertEquals("com.minigame.sdk.hykb", MiniSDK.RUNTIME_PACKAGE_NAME)
            config.platformId = "9999"
            // Only 1028 is checked to map to a package; an id with no mapping, such as 9999, is
            // expected to throw when the package name is read.
            assertThrows(RuntimeException::class.java) { MiniSDK.RUNTIME_PACKAGE_NAME }
            config.env = "online"
            assertEquals("https://mgc-api.minigame.example/sdk", MiniSDK.host)
            config.env = "ot"
            assertEquals("https://mgc-api-ot.minigame.example/sdk", MiniSDK.host)
        } finally {
            // Other tests rely on platform 1025 and env test, such as the test-env host asserted
            // in the start test.
            config.platformId = "1025"
            config.env = "test"
        }
    }

    @Test
    fun killRelaunchAndShortcut() {
        container.start(RUNTIME, Fixtures.gameParam("gameId" to "g6"))
        MiniSDK.killMiniGame()
        assertEquals(BaseScannerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        await("the kill") { !container.isAppRunning(RUNTIME, null) }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container.start("com.unity.g6", Fixtures.gameParam("gameId" to "g6").apply {
            putBundle("originalRuntimeParam", Fixtures.gameParam("gameId" to "g6"))
        })
        val before = started.size
        // With app_source 2 the relaunch must start only the runtime, once, and add reLaunchTime
        // to its bundle. With 1 it is expected instead to open the runtime's GameHomeActivity from
        // the given activity.
        StartParam.app_source = 2
        MiniSDK.reLaunchMiniGame(activity)
        await("the relaunch") { container.isAppRunning(RUNTIME, null) && gameBundle()!!.containsKey("reLaunchTime") }
        Thread.sleep(300)
        assertEquals(listOf(RUNTIME), started.drop(before))
        StartParam.app_source = 1
        MiniSDK.reLaunchMiniGame(activity)
        await("the runtime's home") {
            shadowOf(activity).peekNextStartedActivity()?.component?.className == "com.minigame.sdk.runtime.controllers.GameHomeActivity"
        }

        // The stub container uses the given package name as the shortcut id, so the SDK is
        // expected to pass com.minigame.sdk_g6 for game g6.
        MiniSDK.createShortcut(activity, "Game", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "g6", Intent(Intent.ACTION_VIEW))
        assertEquals(listOf("com.minigame.sdk_g6"), app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.map { it.id })
        assertEquals(Pair("1.0.68", 68), MiniSDK.getSdkVersion())
    }
}
