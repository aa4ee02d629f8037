/*
 * Immutable account record; only loginType and mgcToken may be null, and they default to null.
 */
package com.m4399.minigame.sdk.auth

class AccountInfo(
    val uid: String,
    val account: String,
    val nickName: String,
    val token: String,
    val loginType: String? = null,
    val mgcToken: String? = null,
)
