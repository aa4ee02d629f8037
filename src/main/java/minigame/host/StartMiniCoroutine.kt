/*
 * Suspends until RuntimeLoader has finished running for the activity, then starts the mini game
 * whose id is stored under "gameId", passing the whole bundle along.
 */
package minigame.host

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.m4399.minigame.sdk.MiniSDK
import runtime.RuntimeLoader

suspend fun startMiniCoroutine(activity: Activity, bundle: Bundle, context: Context) {
    RuntimeLoader.runSuspending(activity)
    // A missing "gameId" throws NullPointerException here, after the runtime load has already
    // completed.
    val gameId = bundle.getString("gameId")!!
    MiniSDK.startMiniById(context, gameId, bundle)
}
