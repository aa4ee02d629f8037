package runtime

import com.pm.api.AppCallback

/**
 * Registered with the container beside AppLifecycleCallback; it does no work of its own.
 */
class AppCallbackImpl : AppCallback
