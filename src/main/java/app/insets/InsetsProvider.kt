package app.insets

import android.content.Context
import android.view.WindowManager

import androidx.core.view.WindowInsetsCompat

object InsetsProvider {

    /**
     * Returns the insets currently reported by the window metrics of the [WindowManager] behind [context].
     */
    fun currentInsets(context: Context): WindowInsetsCompat {
        val platformInsets = context.getSystemService(WindowManager::class.java)!!
            .currentWindowMetrics
            .windowInsets

        // The result wraps only the platform insets taken from the current window metrics.
        return WindowInsetsCompat.toWindowInsetsCompat(platformInsets)
    }
}
