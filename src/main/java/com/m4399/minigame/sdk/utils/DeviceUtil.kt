/*
 * Keeps a device identifier in three places: private preferences, an audio entry in the shared
 * media store, and a hidden file under each storage path. writeUUid fills all three, and readUUid
 * tries preferences, then the media store, then the hidden files, returning an empty string when
 * none holds a value. getOaId caches a second identifier in memory and preferences, taking it from
 * the SDK config when nothing is stored. MiniSDK.context must be ready before this object is first
 * used, because the file-name fields read its package name when the object is set up.
 */
package com.m4399.minigame.sdk.utils

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.m4399.minigame.sdk.MiniSDK
import minigame.device.DeviceUuidProvider
import minigame.device.GameStoragePaths
import java.io.File

object DeviceUtil {
    /**
     * An empty value means not loaded yet, so getOaId reads preferences again on its next call.
     */
    private var oaid = ""

    val udid by lazy(DeviceUuidProvider())
    val filePaths by lazy(GameStoragePaths())

    /**
     * The leading dot hides the file on Unix-like file systems, so package "a.b" gives
     * ".a.b_uuid".
     */
    private var hideFileName = "." + MiniSDK.context.packageName + "_uuid"
    private var mediaFileName = MiniSDK.context.packageName + "_system_alarm.mp3"
    // Looks up the uuid in preferences, then in the media store, then in the hidden files
    fun readUUid(): String {
        var ret = MiniSDK.context.getSharedPreferences("temp", Context.MODE_PRIVATE)
            .getString("KEY_UUID", "")!!
        // A value found in the media store or a file is not copied back into preferences, so later
        // reads search these places again.
        if (ret.isEmpty()) {
            ret = mediaQuery(MiniSDK.context)
            if (ret.isNotEmpty()) return ret
            filePaths.forEach {
                val hideFile = File(it, hideFileName)
                if (hideFile.exists()) {
                    // A read failure is ignored so that the next storage path is still tried.
                    try {
                        ret = hideFile.readText()
                        if (ret.isNotEmpty()) {
                            return ret
                        }
                    } catch (e: Throwable) {

                    }
                }
            }
        }
        return ret
    }

    fun getOaId(): String {
        if (oaid.isNotEmpty()) {
            return oaid
        }
        val pre = MiniSDK.context.getSharedPreferences("temp", Context.MODE_PRIVATE)
        oaid = pre.getString("KEY_OAID", "")!!
        // An empty config value is also written, so the config is asked again on each call until
        // it provides one.
        if (oaid.isEmpty()) {
            oaid = MiniSDK.config.oaid
            pre.edit().putString("KEY_OAID", oaid).commit()
        }
        return oaid
    }

    /**
     * Matches entries by exact display name and returns the text of the first matching row, or an
     * empty string on no match or any error.
     */
    private fun mediaQuery(context: Context): String {
        try {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME
                ),
                "${MediaStore.Audio.Media.DISPLAY_NAME} = ?",
                arrayOf(mediaFileName),
                null
            )?.use {
                val idColumn =
                    it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                while (it.moveToNext()) {
                    val id = it.getLong(idColumn)
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    val inputStream = context.contentResolver.openInputStream(contentUri)
                    val uuid = inputStream!!.reader().use { reader -> reader.readText() }
                    MiniSDK.logger.log("query: uri $uuid")
                    return uuid
                }
                return ""
            }
        } catch (e: Throwable) {
            Log.e("DeviceUtil", "mediaQuery error", e)
        }
        return ""
    }

    fun mediaInsert(context: Context, uuid: String, uid: String = "") {
        try {
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, uid + mediaFileName)
                // The RELATIVE_PATH column exists only from API 29, so older versions insert
                // without a folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //audio path
                    put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_ALARMS)
                }
            }
            // The old entry is removed first so that mediaQuery, which returns the first match,
            // cannot read a stale value.
            if (mediaQuery(context).isNotEmpty()) {
                context.contentResolver.delete(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    "${MediaStore.Audio.Media.DISPLAY_NAME} = ?",
                    arrayOf(mediaFileName)
                )
            }
            val uri = context.contentResolver.insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values
            )
            // Nothing is written when insert returns null.
            uri?.let { context.contentResolver.openOutputStream(it)!!.use { out -> out.write(uuid.toByteArray()) } }
        } catch (e: Throwable) {
            Log.e("DeviceUtil", "mediaInsert error $e")
        }
    }

    fun writeUUid(uuid: String) {
        MiniSDK.logger.log("writeUUid uuId $uuid")
        MiniSDK.context.getSharedPreferences("temp", Context.MODE_PRIVATE)
            .edit().putString("KEY_UUID", uuid).apply()
        mediaInsert(MiniSDK.context, uuid)
        // A write failure on one path is logged and the remaining paths are still written.
        filePaths.forEach {
            val file = File(it, hideFileName)
            try {
                file.writeText(uuid)
            } catch (e: Throwable) {
                Log.w("MiniSDK", e.toString())
            }
        }
    }
}
