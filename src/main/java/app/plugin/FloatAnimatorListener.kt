/*
 * Animator listener that marks a floating window's config as animating while an animation runs,
 * and finishes setup when it ends. Type 0 treats owner as a FloatView and shows the view on start.
 * Any other type treats owner as a TaskForegroundState and passes the view to its float callback
 * on end or cancel.
 */
package app.plugin

import android.animation.Animator
import android.view.View

class FloatAnimatorListener(private val owner: Any, private val view: View, private val type: Int) :
    Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        if (type == 0) {
            view.visibility = View.VISIBLE
            (owner as FloatView).config.anim = true
        } else {
            (owner as TaskForegroundState).config.anim = true
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        if (type == 0) {
            onEndAnimation(animation)
        } else {
            onEndAnimation(animation)
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        if (type == 0) {
            onCancelAnimation(animation)
        } else {
            onCancelAnimation(animation)
        }
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    /**
     * onAnimationEnd routes both types here, and the type is checked again. For type 0 the window
     * flags are rewritten unless immersionStatusBar is set. Edit text setup runs only when
     * hasEditText is true and frameLayout is not null.
     */
    private fun onEndAnimation(animation: Animator) {
        if (type == 0) {
            val floatView = owner as FloatView
            floatView.config.anim = false
            if (!floatView.config.immersionStatusBar) {
                floatView.params().flags = 40
            }
            if (floatView.config.hasEditText) {
                floatView.frameLayout?.let { floatView.initEditText(it) }
            }
        } else {
            val config = (owner as TaskForegroundState).config
            config.anim = false
            config.callbacks
            val floatCallbacks = config.floatCallbacks
            if (floatCallbacks != null) {
                floatCallbacks.a().c?.invoke(view)
            }
        }
    }

    /**
     * Type 0 returns with config.anim unchanged. Other types clear anim and invoke the callback
     * only when floatCallbacks and its c are both non-null.
     */
    private fun onCancelAnimation(animation: Animator) {
        if (type == 0) {
            return
        }
        val config = (owner as TaskForegroundState).config
        config.anim = false
        config.callbacks
        val callbacks = config.floatCallbacks ?: return
        (callbacks.a().c ?: return).invoke(view)
    }
}
