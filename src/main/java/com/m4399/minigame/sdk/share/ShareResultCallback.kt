package com.m4399.minigame.sdk.share

/**
 * Handed in by the runtime with each share; told the result once the game is resumed.
 */
interface ShareResultCallback {

    fun onSuccess(message: String)

    fun onFail(message: String)
}
