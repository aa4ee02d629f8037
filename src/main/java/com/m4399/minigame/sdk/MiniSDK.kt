/*
 * MiniSDK is a process-wide singleton that sets up the SDK in each process and launches, resumes
 * and exits mini-games through AppManagerHelper. init must run first, because it stores the
 * Application and the config that RUNTIME_PACKAGE_NAME and host read. setLoginInfo must run before
 * startMiniById, which combines the account, config and device data into a "gameBundle".
 * startMiniById then either brings an already running Unity game forward, opens
 * RuntimeLoadingActivity when the runtime is missing, or starts the runtime package directly.
 * Several entry points do no work on the main thread: they hand off to an action or task object on
 * a new thread and return.
 */
package com.m4399.minigame.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.util.Xml

import runtime.AppLifecycleCallback
import runtime.EventReporter
import runtime.ProcessUtil
import runtime.RuntimeConfig
import runtime.RuntimeLoader

import com.m4399.minigame.sdk.auth.AccountInfo
import com.m4399.minigame.sdk.loading.RuntimeLoadingActivity
import com.m4399.minigame.sdk.utils.DeviceUtil
import com.m4399.minigame.sdk.utils.get
import com.pm.api.AppManagerHelper
import com.pm.api.Logger

import java.io.File
import java.io.FileInputStream

import kotlin.concurrent.thread

import minigame.actions.GameProcessAction
import minigame.actions.GetLoggerAction
import minigame.actions.KillMiniGameAction
import minigame.actions.SdkInitAction
import minigame.actions.StartMiniGameAction
import minigame.callback.DeferredConfigCallback
import minigame.callback.SdkCallback
import minigame.host.RuntimeTask

import org.xmlpull.v1.XmlPullParser

object MiniSDK {

    const val TAG = "MiniSDK"

    /**
     * The lazy delegate calls GetLoggerAction once, on first access, and every later use gets the
     * same Logger.
     */
    internal val logger: Logger by lazy(GetLoggerAction())

    @JvmStatic
    internal lateinit var context: Application

    @JvmStatic
    private lateinit var accountInfo: AccountInfo

    @SuppressLint("StaticFieldLeak")
    @JvmStatic
    lateinit var config: MiniSdkConfig

    /**
     * The runtime package name comes from config.platformId, so this needs init first. The local
     * config is reset and saved to prefs, while the upgrade config is replaced only in memory.
     */
    fun clearData() {
        AppManagerHelper.INSTANCE.uninstall(RUNTIME_PACKAGE_NAME)
        AppManagerHelper.INSTANCE.uninstall("com.minigame.sdk.api")
        val localConfig = RuntimeConfig()
        RuntimeLoader.localConfig = localConfig
        localConfig.saveToPrefs(RuntimeLoader.sp)
        RuntimeLoader.upgradeConfig = RuntimeConfig()
    }

    /**
     * Because config is assigned before any branch, a second call returns at once in any process,
     * and the later builder is ignored.
     */
    fun init(application: Application, platformId: String, config: MiniSdkConfig.() -> Unit = {}) {
        if (this::config.isInitialized) return

        val quheVersionCode = AppManagerHelper.INSTANCE.versionCode
        logger.log("init: quheVersionCode -- $quheVersionCode")
        // The version check throws before any state is stored, so a failed init can be called
        // again.
        if (quheVersionCode < 474) {
            throw RuntimeException("趣核最低版本不得低于474,请联系相关开发人员。")
        }

        // The config is built in every process, so the guard above holds everywhere. The caller's
        // lambda is not applied to it outside the main process.
        MiniSDK.config = MiniSdkConfig(
            platformId = platformId,
        )
        context = application

        // 主进程
        if (ProcessUtil.processName == context.packageName) {
            // The builder mutates the config that was just created, and SdkInitAction then runs on
            // a background thread.
            config(MiniSDK.config)
            thread(block = SdkInitAction())
            logger.log("init: 主进程return")
            return
        }

        // The caller's builder and the application are wrapped in an action object. It is invoked
        // immediately or later, depending on the branch below.
        val miniGameConfig = GameProcessAction(0, config, application)
        logger.log("init: current:${ProcessUtil.getCurrentProcessName()}")

        // 不管哪个子进程都需要注册
        AppManagerHelper.INSTANCE.registerAppCallback(SdkCallback())
        val currentProcessName = ProcessUtil.getCurrentProcessName()
        // The ":AppPlugin" process defers the config through a callback, and other mini-game
        // processes run it now. Any other process gets only the SdkCallback.
        if (currentProcessName.endsWith(":AppPlugin")) {
            AppManagerHelper.INSTANCE.registerAppCallback(DeferredConfigCallback(miniGameConfig))
        } else if (AppManagerHelper.INSTANCE.isMiniGame(ProcessUtil.getCurrentProcessName())) {
            logger.log("init: other miniGameConfig ")
            miniGameConfig()
        }
    }

    internal var time = 0

    /**
     * 开启小游戏
     * @param context 真实的ui组件
     * @param gameId 小游戏在平台上的id
     * @param extra 自己的参数
     */
    fun startMiniById(context: Context, gameId: String, extra: Bundle = Bundle()) {
        // These checks sit outside the try block below, so the caller still receives these
        // exceptions.
        if (!this::config.isInitialized) {
            throw IllegalStateException("先调用init()接口进行初始化")
        }
        if (!this::accountInfo.isInitialized) {
            throw IllegalStateException("先调用setLoginInfo()接口设置用户信息")
        }
        // Calls on the main thread go to StartMiniGameAction on a new thread, keeping the file
        // reads and package queries off the UI thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            thread(block = StartMiniGameAction(context, gameId, extra))
            return
        }
        try {
            EventReporter.report("click", "")
            // If this gameId maps to a Unity package that is running for this device's bitness
            // (recommendBit 2 when 64-bit, 1 otherwise), that game is brought forward with its
            // saved start parameters.
            val unityGames = readUnityGames()
            val unityPackageName = unityGames[gameId]
            if (unityPackageName != null) {
                val is64 = ProcessUtil.is64Bit.value

                val isRunning = AppManagerHelper.INSTANCE.isAppRunning(
                    unityPackageName,
                    Bundle().apply { putInt("recommendBit", if (is64) 2 else 1) }
                )
                logger.log("startMiniById: unityPackageName $unityPackageName -- isRunning $isRunning")
                if (isRunning) {
                    //尝试切出unity游戏
                    val unityRunningGame = AppManagerHelper.INSTANCE.getStartParam(unityPackageName)!!
                    AppManagerHelper.INSTANCE.start(unityPackageName, unityRunningGame)
                    logger.log("startMiniById: start unityRunningGame ${unityRunningGame.keySet()}")
                    return
                }
            }
            // When the caller supplies a "gameBundle", the launch fields are written into that
            // same bundle; otherwise a new one is used.
            val bundle = extra.getBundle("gameBundle") ?: Bundle()
            bundle.putString("gameId", gameId)
            bundle.putString("uid", accountInfo.uid)
            bundle.putString("account", accountInfo.account)
            bundle.putString("nickName", accountInfo.nickName)
            bundle.putString("userToken", accountInfo.token)
            bundle.putString("loginType", accountInfo.loginType)
            bundle.putString("platformId", config.platformId)
            bundle.putString("env", config.env)
            bundle.putString("mode", config.mode)
            bundle.putString(
                "host", host
            )
            bundle.putString("sdkVersion", "1.0.68")
            bundle.putString("oaid", DeviceUtil.getOaId())
            // The token is used when mgcToken is null.
            bundle.putString("mgcToken", accountInfo.mgcToken ?: accountInfo.token)
            // Every ad config entry becomes a string extra. A value that is not a String makes the
            // cast throw, and the launch ends in the catch below.
            config.adConfigInfo.keys().forEach {
                bundle.putString(
                    it,
                    config.adConfigInfo[it] as String
                )
            }
            bundle.putString(
                "hostVersion",
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            )
            // putAll runs last, so caller keys override the defaults. For example, extra with
            // isPreview=true leaves isPreview true.
            val newExtra = Bundle().apply {
                putBundle("gameBundle", bundle)
                putBoolean("isPreview", false)
                putBoolean("moveTaskToFront", false)
                putBoolean("noAffinity", true)
                putBoolean("noTaskName", true)
                putBoolean("useHistory", true)
                putAll(extra)
            }
            logger.log("Start MiniGame with:${newExtra.keySet()}")
            // If the runtime is not installed for this bitness, RuntimeLoadingActivity receives
            // the prepared extras instead of the runtime being started.
            if (!AppManagerHelper.INSTANCE.isInstall(
                    RUNTIME_PACKAGE_NAME,
                    Bundle().apply { putInt("recommendBit", if (ProcessUtil.is64Bit.value) 2 else 1) }
                )
            ) {
                logger.log("Runtime was missing, start RuntimeLoadingActivity")
                val intent = Intent(context, RuntimeLoadingActivity::class.java)
                intent.putExtras(newExtra)
                // 非Activity的context需要新任务栈才能启动
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                // Remove startActivity animation
                if (context is Activity) {
                    context.overridePendingTransition(0, 0)
                }
                return
            }
            startMiniByIdWithoutCheck(newExtra)
        } catch (e: Throwable) {
            // Failures are reported and logged but not rethrown, so the caller never sees them.
            EventReporter.report("click fail", "")
            logger.log("startMiniById error. ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * This reads a shared_prefs-style XML file and maps each string element's name attribute to
     * its text. A missing file gives an empty map, and any parse error also gives an empty map,
     * dropping entries already read.
     */
    private fun readUnityGames(): Map<String, String> {
        val resultMap = mutableMapOf<String, String>()
        // With runtime package P, the path is filesDir/norbeTo/P/P/shared_prefs/temp.xml.
        val file =
            File("${context.filesDir}/norbeTo/$RUNTIME_PACKAGE_NAME/$RUNTIME_PACKAGE_NAME/shared_prefs/temp.xml")
        if (!file.exists()) {
            return resultMap
        }
        FileInputStream(file).use { inputStream ->
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A null encoding lets the parser detect the encoding itself.
            parser.setInput(inputStream, null)

            var eventType = parser.eventType
            var key: String? = null
            var value: String? = null

            while (eventType != XmlPullParser.END_DOCUMENT) {
                try {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            if (parser.name == "string") {
                                // The key is cleared only after a name-text pair has been stored.
                                // Whitespace between elements is therefore ignored, because no key
                                // is pending.
                                key = parser.getAttributeValue(null, "name")
                            }
                        }

                        XmlPullParser.TEXT -> {
                            if (key != null) {
                                value = parser.text
                            }
                        }

                        XmlPullParser.END_TAG -> {
                            if (parser.name == "string" && key != null && value != null) {
                                resultMap[key] = value
                                key = null
                                value = null
                            }
                        }
                    }
                    eventType = parser.next()
                } catch (e: Exception) {
                    // 解析出错时返回空结果
                    return LinkedHashMap<String, String>()
                }
            }
        }
        return resultMap
    }

    /**
     * 不做检查直接启动runtime
     */
    internal fun startMiniByIdWithoutCheck(extra: Bundle) {
        // There is no install or account check here: the bundle goes to the runtime as is, and
        // errors are only logged. startMiniById and sendResultAfterShare both call this.
        try {
            AppManagerHelper.INSTANCE.start(
                RUNTIME_PACKAGE_NAME,
                extra
            )
        } catch (e: Throwable) {
            logger.log("startMiniById error, ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * 创建快捷方式
     * @param activity 宿主的activity
     * @param label app名字
     * @param bitmap app图标
     * @param gameId 要用户启动的游戏id
     * @param intent 要启动的宿主intent
     */
    fun createShortcut(
        activity: Activity,
        label: String,
        bitmap: Bitmap,
        gameId: String,
        intent: Intent,
    ) {
        // Each game gets its own shortcut identity. For example, gameId "123" gives
        // "com.minigame.sdk_123".
        val packageName = "com.minigame.sdk_$gameId"
        AppManagerHelper.INSTANCE.createShortcutWithLabel(
            activity,
            label,
            bitmap,
            packageName,
            intent
        )
    }

    internal val host: String
        get() {
            // The main process reads env from config. Other processes read it from the current
            // start parameters' gameBundle, falling back to "online".
            val env =
                if (ProcessUtil.getCurrentProcessName() == context.packageName) {
                    config.env
                } else {
                    AppManagerHelper.INSTANCE.getStartParam()?.getBundle("gameBundle")?.getString("env")
                        ?: "online"
                }
            // "online" and "ot" each have their own endpoint, and any other value, such as "test",
            // selects the test endpoint.
            return when (env) {
                "online" -> "https://mgc-api.minigame.example/sdk"
                "ot" -> "https://mgc-api-ot.minigame.example/sdk"
                else -> "https://mgc-api-test.minigame.example/sdk"
            }
        }

    /**
     * 退出小游戏，
     */
    fun killMiniGame() {
        // The exit event is reported, then the host's launcher intent brings its existing task
        // forward. NEW_TASK is needed because the context is the Application, and the !! throws if
        // the host has no launch intent.
        EventReporter.report("exit", "")
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        intent.apply {
            addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        // The stack trace is logged, and KillMiniGameAction runs on a new thread, only when this
        // is called on the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            logger.log("killMiniGame from :\n ${Log.getStackTraceString(Throwable())}")
            thread(block = KillMiniGameAction())
        }
    }

    /**
     * 游戏中分享回来直接进入指定游戏
     * @param gameId 游戏在本平台的id
     * @param extra 游戏信息
     */
    fun sendResultAfterShare(
        gameId: String,
        extra: Bundle = Bundle(),
    ) {
        // 主线程时放子线程调用
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // Off the main thread, the rest runs directly.
            thread(block = GameProcessAction(1, gameId, extra))
            return
        }
        val unityGames = readUnityGames()
        val unityPackageName = unityGames[gameId]
        // An unmapped gameId, or a mapped game that is not running, counts as not a Unity game.
        val isUnityGame = unityPackageName?.let {
            val is64 = ProcessUtil.is64Bit.value
            AppManagerHelper.INSTANCE.isAppRunning(
                it,
                Bundle().apply { putInt("recommendBit", if (is64) 2 else 1) }
            )
        } ?: false
        logger.log("startMiniAfterShare: unityPackageName $unityPackageName -- isUnityGame $isUnityGame")
        // 不是unityGame则走快速启动
        val param = if (isUnityGame) {
            // Both branches require saved start parameters that contain a gameBundle. The !!
            // assertions throw otherwise, and this method has no catch.
            AppManagerHelper.INSTANCE.getStartParam(unityPackageName!!)
        } else {
            AppManagerHelper.INSTANCE.getStartParam(RUNTIME_PACKAGE_NAME)
        }!!
        val bundle = param.getBundle("gameBundle")!!
        // 将本次分享返回带的信息放到bundle中
        bundle.putAll(extra)
        if (isUnityGame) {
            AppManagerHelper.INSTANCE.start(unityPackageName!!, param)
        } else {
            // 复用之前的快速启动方法
            startMiniByIdWithoutCheck(param)
        }
    }

    /**
     * 设置账户信息
     * @param accountInfo 账户信息
     */
    fun setLoginInfo(accountInfo: AccountInfo) {
        // The account is stored synchronously, so an immediately following startMiniById passes
        // its check. RuntimeTask(2, accountInfo) then runs on a background thread, and a later
        // call replaces the account.
        this.accountInfo = accountInfo
        thread { RuntimeTask(2, accountInfo)() }
    }

    /**
     * This maps platformId to the runtime package, with two ids per package. Unknown ids throw,
     * and reading this before init throws because config is lateinit.
     */
    val RUNTIME_PACKAGE_NAME: String
        get() = when (config.platformId) {
            "1001" -> "com.minigame.sdk.runtime"
            "1025" -> "com.minigame.sdk.runtime"
            "1027" -> "com.minigame.sdk.hykb"
            "1028" -> "com.minigame.sdk.hykb"
            else -> throw RuntimeException("unknown platformId")
        }

    /**
     * The version string must match the "sdkVersion" literal written into the game bundle in
     * startMiniById.
     */
    fun getSdkVersion(): Pair<String, Int> = Pair("1.0.68", 68)

    /**
     * 隐藏小游戏顶部按钮栏
     */
    fun hideTopBarView() {
        // This only sets the shared flag on AppLifecycleCallback; showTopBarView clears it.
        AppLifecycleCallback.isTopBarHidden = true
    }

    /**
     * 显示小游戏顶部按钮栏
     */
    fun showTopBarView() {
        AppLifecycleCallback.isTopBarHidden = false
    }

    /**
     * 宿主处理小游戏重启时调用
     * @param currentActivity 当前的Activity
     */
    fun reLaunchMiniGame(currentActivity: Activity) {
        // Main-thread calls are handed to RuntimeTask(1, activity) on a new thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            thread { RuntimeTask(1, currentActivity)() }
            return
        }
        // The class is loaded through the activity's class loader, so ClassNotFoundException
        // propagates to the caller because it is outside any try block.
        val startParamClass = currentActivity.classLoader.loadClass("com.minigame.sdk.api.StartParam")
        val appSource = startParamClass.get<Int>("app_source")
        logger.log("reLaunchMiniGame: appSource $appSource")
        // Any app_source other than 2 opens GameHomeActivity in the hard-coded runtime package,
        // whatever RUNTIME_PACKAGE_NAME is, and stamps reLaunchTime on the intent.
        if (appSource != 2) {
            val intent = Intent()
            // 重新启动时间戳
            intent.putExtra("reLaunchTime", System.currentTimeMillis())
            intent.component = ComponentName(
                "com.minigame.sdk.runtime",
                "com.minigame.sdk.runtime.controllers.GameHomeActivity"
            )
            currentActivity.startActivity(intent)
        } else {
            try {
                val startParam = AppManagerHelper.INSTANCE.getStartParam()!!
                // 获取原始runtime启动参数
                val originalParam = startParam.getBundle("originalRuntimeParam") ?: startParam
                val gameBundle = originalParam.getBundle("gameBundle")!!
                // 重新启动时间戳
                gameBundle.putLong("reLaunchTime", System.currentTimeMillis())
                AppManagerHelper.INSTANCE.start(RUNTIME_PACKAGE_NAME, originalParam)
            } catch (e: Throwable) {
                Log.e(TAG, "reLaunchMiniGame: unity重启失败 $e")
            }
        }
    }
}
