/*
 * Returns a device UUID, either read from storage or generated once and saved.
 */
package minigame.device

import com.m4399.minigame.sdk.MiniSDK
import com.m4399.minigame.sdk.utils.DeviceUtil
import java.io.File
import java.util.UUID

class DeviceUuidProvider: () -> String {
    override fun invoke(): String {
        for (path in DeviceUtil.filePaths) {
            // The mkdirs result is ignored, so a directory that cannot be created does not stop
            // the lookup.
            File(path).mkdirs()
        }
        var uuId = DeviceUtil.readUUid()
        MiniSDK.logger.log("readUUid uuId $uuId")
        // An empty read counts as no stored id.
        if (uuId.isEmpty()) {
            uuId = UUID.randomUUID().toString()
            MiniSDK.logger.log("randomUUID uuId $uuId")
            DeviceUtil.writeUUid(uuId)
        }
        return uuId

    }
}
