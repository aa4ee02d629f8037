/*
 * Holds metadata for a runtime package: version code and name, md5, path and url. It writes these
 * fields to SharedPreferences. equals, hashCode and toString all work over the same five fields,
 * so two configs with identical values compare equal.
 */
package runtime

import android.content.SharedPreferences

class RuntimeConfig {

    var versionCode: Int = 0
    var version: String = ""
    var md5: String = ""
    var path: String = ""
    var url: String = ""

    fun saveToPrefs(sp: SharedPreferences) {
        sp.edit().run {
            putInt("versionCode", versionCode)
            putString("version", version)
            putString("md5", md5)
            putString("path", path)
            putString("url", url)
            // commit writes synchronously on the calling thread, unlike apply.
            commit()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so a subclass instance never equals a RuntimeConfig.
        if (javaClass != other?.javaClass) return false

        other as RuntimeConfig

        if (versionCode != other.versionCode) return false
        if (version != other.version) return false
        if (md5 != other.md5) return false
        if (path != other.path) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same fields that equals compares. Since the fields are mutable, changing one
        // changes the hash of an instance already stored in a hash set or map.
        var result = versionCode
        result = 31 * result + version.hashCode()
        result = 31 * result + md5.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + url.hashCode()
        return result
    }

    override fun toString(): String {
        return "RuntimeConfig(versionCode=$versionCode, version=$version, md5='$md5', path='$path', url='$url')"
    }


}
