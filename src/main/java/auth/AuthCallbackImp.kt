package auth

import android.content.Context
import com.m4399.minigame.sdk.auth.AuthCallback

/**
 * The host's auth callback. The SDK calls no member of it.
 */
class AuthCallbackImp(private val context: Context) : AuthCallback
