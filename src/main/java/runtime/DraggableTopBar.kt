/*
 * Wraps a top bar view in a FrameLayout that the user can drag around the screen, with the
 * position held as right and top margins. If no view is passed in, it inflates one and wires the
 * exit and more buttons to the callback's close and more. The constructor reads the real display
 * size and posts a TopBarInitTask to the main looper. layoutParams is lateinit and must be
 * assigned before the first drag move reaches onTouchEvent. onInterceptTouchEvent notes where the
 * touch went down and takes over the gesture once it moves past the touch slop. onTouchEvent then
 * shifts the margins on each move and clamps them to the screen.
 */
package runtime

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

import com.m4399.minigame.sdk.topbar.TopBarCallback
import com.minigame.sdk.tools.R

import tasks.TopBarInitTask

import kotlin.math.abs

class DraggableTopBar(context: Context, private val currentActivity: Activity, var view: View?, private val callback: TopBarCallback) : FrameLayout(context, null)  {

    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val screenWidth: Int
    private val screenHeight: Int
    internal lateinit var layoutParams: LayoutParams
    private var isDragging = false
    /**
     * Read once, on first access during a drag; it falls back to 0 when view is null, and later
     * size changes are not seen.
     */
    private val viewWidth by lazy { view?.width ?: DEFAULT_VALUE }
    private val viewHeight by lazy { view?.height ?: DEFAULT_VALUE }
    /**
     * The largest right margin that keeps the view on screen, e.g. a 1080 px wide screen and a 300
     * px view give 780.
     */
    private val maxRightMargin by lazy { screenWidth - viewWidth }
    /**
     * Also subtracts the activity's statusBarHeight, e.g. 2400 - 120 - 80 = 2200 for a 120 px view
     * and an 80 px status bar.
     */
    private val maxTopMargin by lazy { screenHeight - viewHeight - currentActivity.statusBarHeight }

    init {
        if (view == null) {
            val topBar = LayoutInflater.from(context).inflate(R.layout.minigame_top_bar, null)
            topBar.findViewById<View>(R.id.iv_exit).setOnClickListener { callback.close() }
            topBar.findViewById<View>(R.id.iv_more).setOnClickListener { callback.more() }
            view = topBar
        }
        // 获取屏幕宽高
        val displayMetrics = DisplayMetrics()
        // getRealMetrics gives the full display size, including areas taken by system decorations.
        currentActivity.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        Handler(Looper.getMainLooper()).post(TopBarInitTask(this))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = ev.rawX
                lastTouchY = ev.rawY
                // Resetting here means a new gesture starts as a tap, even if the last one was a
                // drag.
                isDragging = false
            }

            MotionEvent.ACTION_MOVE -> {
                val deltaX = ev.rawX - lastTouchX
                val deltaY = ev.rawY - lastTouchY
                // 如果移动距离超过 touchSlop，判定为拖动行为
                if (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop) {
                    isDragging = true
                    // After this returns true, the child receives ACTION_CANCEL and the rest of
                    // the stream comes to this view's onTouchEvent.
                    return true // 拦截事件，传递给 onTouchEvent 处理拖动
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // If no drag was detected, touches that land on this layout itself get the default
        // handling.
        if (!isDragging) return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.rawX - lastTouchX
                val deltaY = event.rawY - lastTouchY
                // 计算新位置，右上角偏移量调整
                layoutParams.rightMargin -= deltaX.toInt()
                layoutParams.topMargin += deltaY.toInt()
                // 限制 View 不能移出屏幕（右上角坐标限制）
                layoutParams.rightMargin =
                    if (layoutParams.rightMargin > maxRightMargin) maxRightMargin else layoutParams.rightMargin
                // Clamps to [0, maxRightMargin], e.g. -15 becomes 0, and 900 with a max of 780
                // becomes 780.
                layoutParams.rightMargin = if (layoutParams.rightMargin < 0) 0 else layoutParams.rightMargin
                layoutParams.topMargin =
                    if (layoutParams.topMargin > maxTopMargin) maxTopMargin else layoutParams.topMargin
                layoutParams.topMargin = if (layoutParams.topMargin < 0) 0 else layoutParams.topMargin
                // 更新 View 位置
                requestLayout()
                // Moving the reference point after every move keeps each delta incremental, not
                // measured from ACTION_DOWN.
                lastTouchX = event.rawX
                lastTouchY = event.rawY
            }
        }
        // All events are consumed while dragging; isDragging stays true until the next
        // ACTION_DOWN.
        return true
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

}
