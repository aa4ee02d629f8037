/*
 * Posts a text body and returns the reply text, and hashes text with md5;
 * RuntimeLoader.checkUpgrade uses post to fetch the runtime config.
 */
package runtime

import app.procinfo.md5

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object HttpHelper {

    /**
     * Posts body and returns the response text. A request that fails or is not answered with 2xx
     * throws.
     */
    fun post(url: String, body: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // Both timeouts are 10 s, so a stalled backend throws after that.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.doOutput = true
            // toByteArray with no charset encodes the body as UTF-8.
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode sends the request and waits for the status.
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("POST $url: HTTP $code")
            }
            return connection.inputStream.reader().use { it.readText() }
        } finally {
            // Runs on success and on throw, so a non-2xx reply still releases the connection.
            connection.disconnect()
        }
    }

    fun hash(text: String): String = text.md5()
}
