/*
 * Holds the report context in mutable fields and sends events off the calling thread. report drops
 * the event while firmId is empty; otherwise it queues a MessageTask with the type and msg on a
 * pool of three threads. buildEventJson builds a JSON payload with timestamps, SDK and runtime
 * versions, device and network details, user ids from the game bundle, and the event fields.
 * source, firmId, gameId and svcExtra must be set before reporting for their values to appear.
 */
package runtime

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.utils.DeviceUtil

import minigame.callback.SdkCallback

import minigame.host.MessageTask

import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONObject

object EventReporter {

    /**
     * With all three threads busy, further tasks wait in the pool's queue.
     */
    private val executor = Executors.newFixedThreadPool(3)

    var source = -1
    var firmId = ""
    var gameId = ""
    var svcExtra = ""

    fun report(type: String, msg: String) {
        // Nothing is queued until firmId has been given a non-empty value.
        if (firmId.isEmpty()) {
            return
        }
        executor.execute(MessageTask(type, msg))
    }

    fun buildEventJson(type: String, msg: String): String {
        val json = JSONObject()
        // Integer division truncates to whole seconds, e.g. 12_345 ms becomes 12.
        json.put("ts", System.currentTimeMillis() / 1000)
        json.put("extra", "")
        json.put("svc_extra", svcExtra)
        json.put("basic", JSONObject().apply {
            put("version", "1.0.68")
            put("version_code", 68)
            // Each read of runtimeVersion queries the package manager again, so this object does
            // two lookups. getPackageInfo throws NameNotFoundException if the runtime package is
            // not installed.
            put("runtime_version", runtimeVersion.first)
            put("runtime_version_code", runtimeVersion.second)
        })
        json.put("device", JSONObject().apply {
            put("id", DeviceUtil.udid)
            put("oaid", DeviceUtil.getOaId())
            put("brand", Build.BRAND)
            put("sys_version", Build.VERSION.RELEASE)
            put("sys_version_code", Build.VERSION.SDK_INT)
            put("abi", Build.SUPPORTED_ABIS.toList())
            val cm = MiniSDK.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = cm.activeNetworkInfo
            // This is null when there is no active network.
            val type = info?.type
            // Wi-Fi maps to -1, mobile maps to its subtype code, and anything else, including no
            // network, maps to -2.
            put("network", when (type) {
                ConnectivityManager.TYPE_WIFI -> -1
                // info is non-null here, since the non-null type was read from it.
                ConnectivityManager.TYPE_MOBILE -> info!!.subtype
                else -> -2
            })
        })
        json.put("user", JSONObject().apply {
            // If the bundle has no value for the key, getString returns null and "unKnownId" is
            // used.
            put("id", SdkCallback.getGameBundle().getString("uid") ?: "unKnownId")
            put("platform_id", SdkCallback.getGameBundle().getString("platformId") ?: "unKnownId")
        })
        json.put("event", JSONObject().apply {
            // Each call makes a new random UUID, so even identical events get distinct ids.
            put("id", UUID.randomUUID().toString())
            put("group_id", "")
            put("game_id", gameId)
            put("type", type)
            // This is a second clock read, so it can differ by one second from the top-level ts.
            put("ts", System.currentTimeMillis() / 1000)
            put("extra", "")
            put("msg", msg)
            put("source", source)
            put("firm_id", firmId)
        })
        return json.toString()
    }

    private val runtimeVersion: Pair<String, Int>
        get() = MiniSDK.context.packageManager.getPackageInfo(
            MiniSDK.RUNTIME_PACKAGE_NAME, 0
        ).let { Pair(it.versionName, it.versionCode) }

}
