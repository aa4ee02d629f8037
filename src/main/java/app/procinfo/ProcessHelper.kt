/*
 * Reports facts about the current Android process: its name, whether that name ends in the
 * :AppPlugin or :CoreManager suffix, and whether the runtime is 64-bit. Each answer is computed
 * once through a Lazy and then reused. The suffix checks and the combined flag all read the name
 * from processNameLazy, so any of them triggers name resolution first. On older releases the name
 * and bitness lookups go through the reflection helpers, which log and yield null on failure
 * instead of throwing.
 */
package app.procinfo

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object ProcessHelper {

    private val processNameLazy = lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 安卓9以上可直接获取
            return@lazy Application.getProcessName()
        }
        // Below Android 9, this first asks ActivityManager for the entry whose pid matches, then
        // tries ActivityThread.currentProcessName. Failing both, it uses the literal "Unknown",
        // which matches neither suffix.
        return@lazy findProcessNameByPid() ?: getCurrentProcessName() ?: "Unknown"
    }

    private val mainOrCoreLazy: Lazy<Boolean> = lazy {
        isAppPlugin() || isCoreManager()
    }
    private val appPluginLazy = lazy {
        isAppPluginProcess(getProcessName())
    }
    private val coreManagerLazy = lazy {
        getProcessName().endsWith(":CoreManager")
    }

    private val is64BitLazy = lazy {
        is64BitRuntime()
    }

    // 获取当前进程名称
    fun getProcessName(): String {
        return processNameLazy.value
    }

    fun isAppPluginProcess(processName: String): Boolean {
        return processName.endsWith(":AppPlugin")
    }

    private fun is64BitRuntime(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Process.is64Bit()
        } else {
            val vmRuntime = classForName("dalvik.system.VMRuntime")
            val runtime = vmRuntime?.invokeStatic<Any>("getRuntime")
            // A missing class or a failed call leaves null here, which is reported as 32-bit.
            runtime?.invokeMethod<Boolean>("is64Bit") ?: false
        }
    }

    /**
     * 通过ActivityThread获取进程名，若失败则返回null。
     */
    fun findProcessNameByPid(): String? {
        val activityThread = classForName("android.app.ActivityThread")
        val application = activityThread?.invokeStatic<Application>("currentApplication")
        application?.let {
            val pid = Process.myPid()
            val manager = it.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            manager.runningAppProcesses?.forEach { procInfo ->
                if (procInfo.pid == pid) return procInfo.processName
            }
        }
        return null
    }

    /**
     * 通过ActivityThread获取当前进程名，若失败则返回null。
     */
    fun getCurrentProcessName(): String? {
        val activityThread = classForName("android.app.ActivityThread")
        return activityThread?.invokeStatic<String>("currentProcessName")
    }

    fun is64Bit(): Boolean {
        return is64BitLazy.value
    }

    fun isCoreManager(): Boolean {
        return coreManagerLazy.value
    }

    fun isAppPlugin(): Boolean {
        return appPluginLazy.value
    }

    fun isMainOrCore(): Boolean {
        return mainOrCoreLazy.value
    }
}
