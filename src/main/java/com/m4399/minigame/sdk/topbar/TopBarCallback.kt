/*
 * Called when the top bar's exit or more button is clicked.
 */
package com.m4399.minigame.sdk.topbar

/**
 * 导航栏按钮回调
 */
interface TopBarCallback {

    fun close()

    fun more()
}
