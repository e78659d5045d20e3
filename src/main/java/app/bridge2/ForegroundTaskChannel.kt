package app.bridge2

import android.content.Context

/** The foreground-task channel's target: its context and the id of the Flutter engine that opened it. */
class ForegroundTaskChannel(val context: Context, val engineId: String)
