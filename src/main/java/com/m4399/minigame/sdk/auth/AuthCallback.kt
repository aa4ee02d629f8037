package com.m4399.minigame.sdk.auth

/**
 * 相关授权请求. The SDK calls no member of it.
 */
interface AuthCallback
