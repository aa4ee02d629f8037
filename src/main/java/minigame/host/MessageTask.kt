/*
 * Runnable with two jobs chosen by constructor. The context form shows a message as a long Toast.
 * The type/msg form adds one event to the log strings kept in the "temp" preferences, uploads all
 * of them as one Base64-encoded JSON array, then clears the stored set on success or saves the
 * merged set on failure.
 */
package minigame.host

import android.content.Context
import android.util.Base64
import android.util.Log
import android.widget.Toast
import com.m4399.minigame.sdk.MiniSDK
import org.json.JSONArray
import org.json.JSONObject
import runtime.EventReporter
import runtime.HttpHelper

class MessageTask private constructor(private val kind: Int, private val message: String, private val payload: Any) : Runnable {
    constructor(context: Context, message: String) : this(0, message, context)

    /**
     * The event type is stored in message and msg in payload, which run reads back in that order.
     */
    constructor(type: String, msg: String) : this(1, type, msg)

    override fun run() {
        when (kind) {
            0 -> {
                val context = payload as Context
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
            else -> {
                val msg = payload as String
                val type = message
                val sp = MiniSDK.context.getSharedPreferences("temp", Context.MODE_PRIVATE)
                // The !! cannot fire because the default is an empty set. The copy is needed
                // because the set returned by SharedPreferences must not be modified.
                val eventsOld = sp.getStringSet("logs", emptySet())!!.toMutableSet()
                try {
                    val jsonArray = JSONArray()
                    val newEvent = EventReporter.buildEventJson(type, msg)
                    // Being a set, an event string identical to a stored one is kept only once.
                    eventsOld.add(newEvent)
                    // Any stored entry that is not valid JSON throws here, so nothing is posted
                    // and the whole set is saved again.
                    eventsOld.forEach { event ->
                        val json = JSONObject(event)
                        jsonArray.put(json)
                    }
                    val array = jsonArray.toString().toByteArray()
                    val logs = Base64.encodeToString(array, Base64.NO_WRAP).replace("[\\s*\t\n\r]", "")
                    HttpHelper.post("${MiniSDK.host}/logs", "v1=$logs")
                    // commit writes synchronously, so the clear is on disk before run returns.
                    sp.edit().putStringSet("logs", setOf()).commit()
                } catch (e: Throwable) {
                    Log.e("MiniSDK", "sendLogs: error $e")
                    // Saves the merged set, new event included, so a failed upload is retried with
                    // the next event.
                    sp.edit().putStringSet("logs", eventsOld).commit()
                }
            }
        }
    }
}
