/*
 * Lists six candidate directories: one fixed game folder name under the external storage root and
 * under five of its subfolders.
 */
package minigame.device

import android.os.Environment

class GameStoragePaths: () -> Array<String> {
    override fun invoke(): Array<String> {
        // If reading the root throws, a fixed error text becomes the prefix, so six paths are
        // still returned.
        val externalStorageDirectory = try {
            Environment.getExternalStorageDirectory().absolutePath
        } catch (e: Throwable) {
            "getExternalStorageDirectory error"
        }
        return arrayOf(
            "$externalStorageDirectory/com.tencent.game",
            "$externalStorageDirectory/Documents/com.tencent.game",
            "$externalStorageDirectory/Download/com.tencent.game",
            "$externalStorageDirectory/DCIM/com.tencent.game",
            "$externalStorageDirectory/Android/obb/com.tencent.game",
            "$externalStorageDirectory/Android/data/com.tencent.game"
        )
    }
}
