package runtime

import android.app.Activity

/**
 * The status bar's height from the platform's status_bar_height dimension, 0 without it.
 */
val Activity.statusBarHeight: Int
    get() {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
