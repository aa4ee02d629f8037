/*
 * Finds the current process name, caches it, and derives plugin-process flags from it, along with
 * a 64-bit runtime check. From API 28, Application.getProcessName is used. Below that, it looks up
 * the running process with a matching pid, then tries ActivityThread.currentProcessName by
 * reflection, then uses "Unknown". The lazy values are computed once, on first access.
 */
package runtime

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

import com.m4399.minigame.sdk.utils.forName
import com.m4399.minigame.sdk.utils.invoke

object ProcessUtil {

    val processName: String by lazy {
        getCurrentProcessName()
    }

    /**
     * True when the name contains ":AppPlugin" or ":CoreManager".
     */
    val isPluginProcess by lazy {
        isAppPluginProcess || isCoreManagerProcess
    }

    private val isAppPluginProcess by lazy {
        processName.contains(":AppPlugin")
    }

    private val isCoreManagerProcess by lazy {
        processName.contains(":CoreManager")
    }

    /**
     * This is a Lazy object, not a delegate, so callers read is64Bit.value. Below API 23 it calls
     * VMRuntime.getRuntime().is64Bit() by reflection, giving false if any step yields null.
     */
    val is64Bit = lazy {
        if (Build.VERSION.SDK_INT >= 23) {
            Process.is64Bit()
        } else {
            val clazz = forName("dalvik.system.VMRuntime")
            val vmRuntime = clazz?.invoke("getRuntime")
            val result = vmRuntime?.invoke("is64Bit") as Boolean?
            result ?: false
        }
    }

    fun getCurrentProcessName(): String = if (Build.VERSION.SDK_INT >= 28) {
        Application.getProcessName()
    } else {
        var processName = findRunningProcessName()
        if (processName == null) {
            val activityThreadClazz = forName("android.app.ActivityThread")
            processName = (activityThreadClazz?.invoke("currentProcessName") as String?) ?: "Unknown"
        }
        processName
    }

    /**
     * 根据当前进程 pid 查询进程列表中对应的进程名
     */
    fun findRunningProcessName(): String? {
        val activityThreadClazz = forName("android.app.ActivityThread")
        // Returns null when the current Application cannot be obtained by reflection.
        val context = activityThreadClazz?.invoke("currentApplication") as Application? ?: return null
        val pid = Process.myPid()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses may be null; the first entry with a matching pid wins.
        am.runningAppProcesses?.forEach {
            if (it.pid == pid) {
                return it.processName
            }
        }
        return null
    }

}
