/*
 * Process-wide registry of floating views keyed by tag, where a null tag means "default". dismiss
 * removes an entry and its window.
 */
package app.plugin

import java.util.concurrent.ConcurrentHashMap

object FloatManager {
    val floatViews: ConcurrentHashMap<String, FloatView> = ConcurrentHashMap<String, FloatView>()

    fun findFloat(tag: String?): FloatView? {
        return floatViews[tag ?: "default"]
    }

    fun dismiss(floatTag: String?): Unit? {
        val floatView: FloatView = findFloat(floatTag) ?: return null
        val config = floatView.config
        // The map entry is removed before the window. Any exception is caught, so a failed window
        // removal still drops the entry and leaves isShow unchanged. The result is Unit whenever a
        // view was found.
        try {
            config.anim = false
            floatViews.remove(config.floatTag ?: "default")
            floatView.windowManager().removeViewImmediate(floatView.frameLayout)
            config.isShow = false
            config.floatCallbacks?.builder?.dismiss?.invoke()
        } catch (e: Exception) {
            val message = "浮窗关闭出现异常：$e"
        }
        return Unit
    }
}
