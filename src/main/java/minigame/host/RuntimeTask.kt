/*
 * Holds several deferred actions chosen by kind. Kind 0 returns the "config" SharedPreferences.
 * Kind 1 relaunches the mini game. Kind 2 reports device identifiers for an account and may
 * restore an older device id. Any other kind installs or upgrades the runtime package. Every
 * branch except kind 0 returns Unit and handles its own errors.
 */
package minigame.host

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log
import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.auth.AccountInfo
import com.m4399.minigame.sdk.utils.DeviceUtil
import com.pm.api.AppManagerHelper
import org.json.JSONObject
import runtime.HttpHelper
import runtime.RuntimeLoader

class RuntimeTask(private val kind: Int, private val payload: Any) : () -> Any {
    override fun invoke(): Any = when (kind) {
        // This is the value BaseApplication's lazy configPref delegate holds.
        0 -> (payload as BaseApplication).getSharedPreferences("config", Context.MODE_PRIVATE)
        1 -> {
            MiniSDK.reLaunchMiniGame(payload as Activity)
            Unit
        }
        2 -> {
            (payload as AccountInfo).let {
                val uid = it.uid
                try {
                    val info = JSONObject()
                    info.put("oaid", DeviceUtil.getOaId())
                    info.put("android_id", Settings.Secure.getString(MiniSDK.context.contentResolver, Settings.Secure.ANDROID_ID))
                    info.put("brand", Build.BRAND)
                    info.put("model", Build.MODEL)
                    info.put("system_version", Build.VERSION.SDK_INT)
                    info.put("sum_operator", Build.MANUFACTURER)
                    // The udid is sent in the body and also hashed into the URL path, together
                    // with the platform id and account uid.
                    val udid = DeviceUtil.udid
                    info.put("udid", udid).also { json ->
                        MiniSDK.logger.log("recoverDeviceId request: $json")
                    }
                    val url = "${MiniSDK.host}/tracker/api/v1/tracker/user/${MiniSDK.config.platformId}/$uid/${HttpHelper.hash(udid)}"
                    val body = info.toString()
                    val response = HttpHelper.post(url, body)
                    val json = JSONObject(response)
                    val code = json.optInt("code")
                    val message = json.optString("message")
                    MiniSDK.logger.log("recoverDeviceId respond: $response")
                    // Only code 100 counts as success, and then data must be present or !! throws
                    // into the catch below.
                    if (code == 100) {
                        val data = json.optJSONObject("data")!!
                        val changed = data.optBoolean("changed")
                        // When the server reports the id changed, the old id is written back
                        // through DeviceUtil and the full response is passed to mediaInsert with
                        // this process's uid.
                        if (changed) {
                            val oldDid = data.optString("old_did")
                            DeviceUtil.writeUUid(oldDid)
                            DeviceUtil.mediaInsert(MiniSDK.context, response, Process.myUid().toString())
                        }
                    } else {
                        MiniSDK.logger.log("config error with code $code , message $message")
                        // This is caught by the surrounding catch, so a non-100 code only logs and
                        // never reaches the caller.
                        throw RuntimeException("RecoverDeviceIdProvider config error with code $code , message $message")
                    }
                } catch (e: Throwable) {
                    Log.e("MiniRuntime", "recoverDeviceId error", e)
                }
            }
            Unit
        }
        else -> {
            try {
                // versionCode 0 in the local config means the runtime was never installed, so it
                // is installed outright with no server check.
                if (RuntimeLoader.loadLocalConfig(payload as Context).versionCode == 0) { // 首次安装
                    RuntimeLoader.instance.installRuntime(payload)
                    MiniSDK.logger.log("Load Runtime firstTime")
                } else {
                    // The remote check happens outside the lock, so only the compare and install
                    // hold it.
                    val remoteConfig = RuntimeLoader.checkUpgrade(payload)
                    // Locking on the loader's instance keeps the version compare and install from
                    // interleaving with other code that locks the same object.
                    synchronized(RuntimeLoader.instance) {
                        val packageInfo = AppManagerHelper.INSTANCE.getPackageInfo(MiniSDK.RUNTIME_PACKAGE_NAME, RuntimeLoader.buildRecommendBundle())
                        // For example, remote 12 against installed 10 upgrades, while 10 against
                        // 10 only logs.
                        if (remoteConfig.versionCode > packageInfo.versionCode) {
                            // A running runtime is never replaced; the upgrade waits for a later
                            // call with this kind.
                            if (AppManagerHelper.INSTANCE.isAppRunning(MiniSDK.RUNTIME_PACKAGE_NAME, RuntimeLoader.buildRecommendBundle())) {
                                MiniSDK.logger.log("Runtime was running. Upgrade next time")
                                return@synchronized
                            }
                            MiniSDK.logger.log("Upgrade from " + packageInfo.versionCode + " to " + remoteConfig.versionCode)
                            AppManagerHelper.INSTANCE.install(MiniSDK.RUNTIME_PACKAGE_NAME, remoteConfig.path, RuntimeLoader.buildRecommendBundle())
                        } else {
                            MiniSDK.logger.log("Local installed version " + packageInfo.versionName + " large than Server")
                        }
                    }
                }
            } catch (e: Throwable) {
                // All install and upgrade errors are logged and swallowed, so startup continues
                // either way.
                MiniSDK.logger.log("init error:" + Log.getStackTraceString(e))
            }
            Unit
        }
    }
}
