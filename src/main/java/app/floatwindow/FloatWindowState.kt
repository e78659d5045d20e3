/*
 * A singleton holding the mutable state the float plugin keeps between channel calls; @JvmField
 * exposes each value to Java as a plain static field.
 */
package app.floatwindow

import io.flutter.plugin.common.EventChannel

/**
 * 悬浮窗状态管理器
 * 统一管理悬浮窗的显示/隐藏状态
 */
object FloatWindowState {
    @JvmField
    var tag: String = "adapt_subtitle_float"

    @JvmField
    var eventSink: EventChannel.EventSink? = null

    @JvmField
    var showing: Boolean = false

    @JvmField
    var dismissArgs: Map<String, Any>? = null
}
