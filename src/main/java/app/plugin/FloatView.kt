/*
 * Builds and adds one float window from a FloatConfig: createWindow sets the layout params, wraps
 * the config's view in a ParentFrameLayout with a FloatLayoutListener, adds the root to the window
 * manager and reports through the config's callbacks. params() may only be read after createWindow
 * has run, since layoutParams is set there.
 */
package app.plugin

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.lzf.easyfloat.data.FloatConfig
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.widget.ParentFrameLayout

/**
 * One float window: its root view (with the config's layout in it) added to the window manager,
 * either over other apps or, for ShowPattern.CURRENT_ACTIVITY, on the activity's window.
 */
class FloatView(private val context: Context, val config: FloatConfig) {
    var frameLayout: ParentFrameLayout? = null
    var lastWidth = -1
    var lastHeight = -1
    private lateinit var layoutParams: WindowManager.LayoutParams

    fun windowManager(): WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    fun params(): WindowManager.LayoutParams = layoutParams

    /** Adds the window; false when it cannot be added. */
    fun createWindow(): Boolean = try {
        layoutParams = WindowManager.LayoutParams().apply {
            // A CURRENT_ACTIVITY float is a panel on the activity's window token, needing no
            // overlay permission; a context that is not an Activity leaves the token null.
            if (config.showPattern == ShowPattern.CURRENT_ACTIVITY) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                token = (context as? Activity)?.window?.decorView?.windowToken
            } else {
                type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    @Suppress("DEPRECATION")
                    WindowManager.LayoutParams.TYPE_PHONE
                }
            }
            format = PixelFormat.RGBA_8888
            gravity = config.gravity
            // NOT_FOCUSABLE leaves key input with the window behind; NO_LIMITS lets x and y place
            // the float partly off screen.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            x = config.locationPair.first + config.offsetPair.first
            y = config.locationPair.second + config.offsetPair.second
        }
        val root = ParentFrameLayout(context, config)
        val content = config.layoutView
            ?: config.layoutId?.let { LayoutInflater.from(context).inflate(it, root, false) }?.also { config.layoutView = it }
        if (content != null) {
            root.addView(content)
            config.invokeView?.invoke(content)
            if (config.hasEditText) initEditText(content)
        }
        root.viewTreeObserver.addOnGlobalLayoutListener(FloatLayoutListener(this, root))
        frameLayout = root
        windowManager().addView(root, layoutParams)
        config.isShow = true
        config.floatCallbacks?.builder?.createdResult?.invoke(true, null, root)
        config.floatCallbacks?.builder?.show?.invoke(root)
        true
    } catch (e: RuntimeException) {
        config.floatCallbacks?.builder?.createdResult?.invoke(false, e.toString(), null)
        false
    }

    /** Lets text fields of the float take focus when touched. */
    fun initEditText(view: View) {
        if (view is EditText) {
            view.setOnTouchListener { _, _ ->
                layoutParams.flags = layoutParams.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
                windowManager().updateViewLayout(frameLayout, layoutParams)
                false
            }
        } else if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) initEditText(view.getChildAt(i))
        }
    }
}
