package tasks

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import runtime.DraggableTopBar

/**
 * Posted by DraggableTopBar: gives the bar the layout params that anchor its view at the
 * top-right corner, and adds the view with them.
 */
class TopBarInitTask(private val bar: DraggableTopBar) : Runnable {

    override fun run() {
        bar.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END
        )
        bar.addView(bar.view, bar.layoutParams)
    }
}
