/*
 * Hashes the string's default-charset bytes with MD5, returning 32 lowercase hex digits.
 */
package app.procinfo

import java.security.MessageDigest

// 扩展函数
fun String.md5(): String {
    val md5 = MessageDigest.getInstance("MD5")
    val digest = md5.digest(this.toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
}
