/*
 * Holds two untyped slots, host and state, whose meaning depends on the constructor: a Context
 * with a FloatConfig, colour and offset arrays, or lookup maps. As a StatusListener it answers an
 * overlay permission result by showing the float or reporting an error. showFloat defaults the tag
 * and rejects a tag already in FloatManager.floatViews. It then builds a FloatView and an
 * AsrCallback and either registers the created window at once or defers through a posted
 * TaskCreatedJob. Every method casts host and state to the type it expects, so calling one on an
 * instance built by a different constructor fails with a cast exception.
 */
package overlay

import android.app.Activity
import android.content.Context
import android.view.View
import com.lzf.easyfloat.enums.ShowPattern
import permission.StatusListener
import app.plugin.AsrCallback
import app.plugin.FloatManager
import app.plugin.FloatView
import app.plugin.TaskCreatedJob
import com.lzf.easyfloat.data.FloatConfig
import java.security.GeneralSecurityException
import java.util.ArrayList

class OverlayHelper : StatusListener {

    val host: Any?
    val state: Any?

    constructor(host: Any?, state: Any?) {
        this.host = host
        this.state = state
    }

    constructor(context: Context) {
        host = context
        state = FloatConfig()
    }

    /**
     * Each colour is paired with the offset at the same index, so offsets needs at least
     * colors.size items or the lambda throws IndexOutOfBoundsException. Extra offsets are dropped.
     */
    constructor(colors: ArrayList<Int>, offsets: ArrayList<Float>) {
        host = IntArray(colors.size) { colors[it] }
        state = FloatArray(colors.size) { offsets[it] }
    }

    /**
     * Two colours get offsets 0 and 1; the three-colour form adds a midpoint at 0.5.
     */
    constructor(startColor: Int, endColor: Int) {
        host = intArrayOf(startColor, endColor)
        state = floatArrayOf(0f, 1f)
    }

    constructor(startColor: Int, centerColor: Int, endColor: Int) {
        host = intArrayOf(startColor, centerColor, endColor)
        state = floatArrayOf(0f, .5f, 1f)
    }

    /**
     * Both callback styles receive (false, error, null). Afterwards only the three fixed messages
     * are rethrown; any other error returns normally.
     */
    fun reportError(error: String) {
        val config = state as FloatConfig
        config.callbacks?.createdResult(false, error, null)
        val floatCallbacks = config.floatCallbacks
        if (floatCallbacks != null) {
            floatCallbacks.builder.createdResult?.invoke(false, error, null)
        }

        when (error) {
            "Uninitialized exception. You need to initialize in the application.",
            "No layout exception. You need to set up the layout file.",
            "Context exception. Activity float need to pass in a activity context." -> throw Exception(error)
        }
    }

    override fun onOverlayPermissionResult(granted: Boolean) =
        if (granted) showFloat() else reportError("No permission exception. You need to turn on overlay permissions.")

    fun showFloat() {
        FloatManager.floatViews.apply {
            val context = host as Context
            val config = state as FloatConfig
            // A null tag becomes "default", so a second untagged float collides with the first and
            // is rejected below.
            config.floatTag = config.floatTag ?: "default"
            if (containsKey(config.floatTag!!)) {
                reportError("Tag exception. You need to set different EasyFloat tag.")
                return
            }
            val floatView = FloatView(context, config)
            val scope = AsrCallback(config, floatView)
            // 浮窗是否需要挂载在当前Activity下
            if (config.showPattern == ShowPattern.CURRENT_ACTIVITY) {
                // 获取Activity对象
                val activity =
                    context as? Activity
                // 判断Activity是否存在Window对象
                val windowToken = activity?.window?.decorView?.windowToken
                // With no window token the activity window is not attached yet, so creation is
                // posted to the content view. If the context is not an Activity or has no content
                // view, the error is reported instead.
                if (windowToken == null) {
                    // 存在获取content布局成功后再创建浮窗
                    (context as? Activity)?.findViewById<View>(
                        android.R.id.content
                    )?.let {
                        // 挂载的view必须是创建完成的，这里通过view post消息的方式，在view创建完成后处理消息
                        it.post(TaskCreatedJob(0, scope, floatView))
                    } ?: reportError("Activity is null.")
                    // Leaves on the deferred path so the immediate register below is skipped.
                    return
                }
            }
            // Reached when the pattern is not CURRENT_ACTIVITY or the activity window already has
            // a token.
            scope.register(floatView.createWindow())
        }
    }

    @Throws(GeneralSecurityException::class)
    fun fromProtoEnum(value: Enum<*>?): Any {
        // host must be a Map; a missing key and a null value both end in GeneralSecurityException.
        return (host as Map<*, *>)[value]
            ?: throw GeneralSecurityException("Unable to convert proto enum: $value")
    }

    @Throws(GeneralSecurityException::class)
    fun toProtoEnum(value: Any?): Enum<*> {
        // A found value that is not an Enum throws a cast exception rather than
        // GeneralSecurityException.
        return (state as Map<*, *>)[value] as Enum<*>?
            ?: throw GeneralSecurityException("Unable to convert object enum: $value")
    }
}
