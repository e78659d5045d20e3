/*
 * Fills the subtitle float's inflated layout from the payload map: a missing or non-string text
 * shows as empty, and clicks on the close button go to a CloseButtonListener.
 */
package app.floatwindow

import android.view.View
import android.widget.TextView
import cn.fentelix.ruoshui.client.R
import com.lzf.easyfloat.interfaces.OnInvokeView
import floatwindow.CloseButtonListener

/** Fills the subtitle float's layout: its two lines of text and, when asked for, its close button. */
class FloatContentView(
    private val payload: Map<String, Any?>,
    private val config: Map<String, Any?>,
    private val showCloseButton: Boolean
) : OnInvokeView {
    override fun invoke(view: View) {
        view.findViewById<TextView>(R.id.primaryText)!!.text = payload["primaryText"] as? String ?: ""
        val secondary = payload["secondaryText"] as? String
        view.findViewById<TextView>(R.id.secondaryText)!!.apply {
            text = secondary ?: ""
            // An absent or empty second line is hidden with GONE, so it takes no space in the
            // float.
            visibility = if (secondary.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        view.findViewById<View>(R.id.closeButton)!!.apply {
            // The click listener is set even while the button is hidden.
            visibility = if (showCloseButton) View.VISIBLE else View.GONE
            setOnClickListener(CloseButtonListener())
        }
    }
}
