package runtime

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.auth.AuthCallback
import com.pm.api.AppManagerHelper

import java.io.File
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The SDK's default authCallback. Its companion keeps the runtime's local config in prefs and the
 * backend's remote one, and installs the runtime through the container. instance is the loader
 * that installs, and the lock around every install.
 */
class RuntimeLoader : AuthCallback {

    /**
     * Installs the runtime when the container lacks it: the local config's file while it is still
     * there, else the backend's runtime, downloaded and checked. The installed config is saved.
     */
    @Synchronized
    fun installRuntime(context: Context) {
        if (AppManagerHelper.INSTANCE.isInstall(MiniSDK.RUNTIME_PACKAGE_NAME, buildRecommendBundle())) {
            return
        }
        val local = loadLocalConfig(context)
        val config = if (local.versionCode > 0 && File(local.path).exists()) local else checkUpgrade(context)
        AppManagerHelper.INSTANCE.install(MiniSDK.RUNTIME_PACKAGE_NAME, config.path, buildRecommendBundle())
        localConfig = config
        config.saveToPrefs(sp)
        MiniSDK.logger.log("Runtime installed: $config")
    }

    companion object {

        private const val PREFS_NAME = "runtime_config"

        val instance = RuntimeLoader()

        @Volatile
        var localConfig = RuntimeConfig()

        @Volatile
        var upgradeConfig = RuntimeConfig()

        val sp: SharedPreferences
            get() = MiniSDK.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Reads back what RuntimeConfig.saveToPrefs wrote; versionCode 0 means nothing was installed.
         */
        fun loadLocalConfig(context: Context): RuntimeConfig {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            localConfig = RuntimeConfig().apply {
                versionCode = prefs.getInt("versionCode", 0)
                version = prefs.getString("version", "")!!
                md5 = prefs.getString("md5", "")!!
                path = prefs.getString("path", "")!!
                url = prefs.getString("url", "")!!
            }
            return localConfig
        }

        /**
         * Asks the backend for its runtime and keeps it as upgradeConfig. One newer than the local
         * config is downloaded and its md5 checked; otherwise path stays the local file.
         */
        fun checkUpgrade(context: Context): RuntimeConfig {
            val request = JSONObject()
                .put("platformId", MiniSDK.config.platformId)
                .put("packageName", MiniSDK.RUNTIME_PACKAGE_NAME)
                .put("sdkVersion", MiniSDK.getSdkVersion().first)
            val json = JSONObject(HttpHelper.post("${MiniSDK.host}/runtime/config", request.toString()))
            val remote = RuntimeConfig().apply {
                versionCode = json.getInt("versionCode")
                version = json.getString("version")
                md5 = json.getString("md5")
                url = json.getString("url")
            }
            remote.path = if (remote.versionCode > localConfig.versionCode) download(context, remote) else localConfig.path
            upgradeConfig = remote
            return remote
        }

        fun buildRecommendBundle(): Bundle =
            Bundle().apply { putInt("recommendBit", if (ProcessUtil.is64Bit.value) 2 else 1) }

        /**
         * Installs the runtime off the main thread when the container lacks it.
         */
        suspend fun runSuspending(activity: Activity) = withContext(Dispatchers.IO) {
            instance.installRuntime(activity)
        }

        private fun download(context: Context, config: RuntimeConfig): String {
            val file = File(context.filesDir, "runtime/${MiniSDK.RUNTIME_PACKAGE_NAME}-${config.versionCode}.apk")
            file.parentFile!!.mkdirs()
            URL(config.url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            val md5 = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            if (md5 != config.md5) {
                file.delete()
                throw IllegalStateException("Runtime md5 $md5 does not match ${config.md5}")
            }
            return file.absolutePath
        }
    }
}
