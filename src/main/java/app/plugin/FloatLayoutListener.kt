/*
 * Keeps a floating window anchored when its content changes size. On each global layout it
 * compares the parent layout's measured size with the last recorded size. It shifts the params so
 * the edge or center chosen by layoutChangedGravity stays put, then records the new size and
 * pushes the params to the window manager.
 */
package app.plugin

import android.view.Gravity
import android.view.ViewTreeObserver
import com.lzf.easyfloat.widget.ParentFrameLayout

class FloatLayoutListener(private val owner: FloatView, private val v: ParentFrameLayout) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val floatView = owner
        val parentFrameLayout = v
        // Nothing happens while either last size is still -1, or when the measured size matches
        // the last one.
        val isInit = floatView.lastWidth == -1 || floatView.lastHeight == -1
        val isNotChange =
            floatView.lastWidth == parentFrameLayout.measuredWidth && floatView.lastHeight == parentFrameLayout.measuredHeight
        if (!isInit && !isNotChange) {
            val config = floatView.config
            // Without start gravity, end gravity keeps the end edge: lastWidth 200 growing to 300
            // moves x by -100. Center gravity (bit 1 or CENTER) keeps the middle: x += 100 - 150,
            // so -50.
            if (config.layoutChangedGravity and Gravity.START != Gravity.START) {
                if (config.layoutChangedGravity and Gravity.END == Gravity.END) {
                    floatView.params().x -=
                        (parentFrameLayout.measuredWidth - floatView.lastWidth)
                } else if (config.layoutChangedGravity and 1 == 1 || config.layoutChangedGravity and Gravity.CENTER == Gravity.CENTER) {
                    floatView.params().x += (floatView.lastWidth / 2) - (parentFrameLayout.measuredWidth / 2)
                }
            }
            // The vertical case mirrors the horizontal one, using top, bottom and center vertical.
            if (config.layoutChangedGravity and Gravity.TOP != Gravity.TOP) {
                if (config.layoutChangedGravity and Gravity.BOTTOM == Gravity.BOTTOM) {
                    floatView.params().y -=
                        (parentFrameLayout.measuredHeight - floatView.lastHeight)
                } else if (config.layoutChangedGravity and Gravity.CENTER_VERTICAL == Gravity.CENTER_VERTICAL || config.layoutChangedGravity and Gravity.CENTER == Gravity.CENTER) {
                    floatView.params().y += (floatView.lastHeight / 2) - (parentFrameLayout.measuredHeight / 2)
                }
            }
            floatView.lastWidth = parentFrameLayout.measuredWidth
            floatView.lastHeight = parentFrameLayout.measuredHeight
            floatView.windowManager().updateViewLayout(floatView.frameLayout, floatView.params())
        }
    }
}
