// Stand-in for the float-window library com.lzf.easyfloat (not served by Maven Central): the
// settings of one float window, as the app's own FloatView reads them.
package com.lzf.easyfloat.data

import android.view.Gravity
import android.view.View
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.interfaces.FloatCallbacks
import com.lzf.easyfloat.interfaces.OnFloatCallbacks
import com.lzf.easyfloat.interfaces.OnInvokeView

class FloatConfig {
    var layoutId: Int? = null
    var layoutView: View? = null
    var floatTag: String? = null
    var dragEnable: Boolean = true
    var isDrag: Boolean = false
    var isShow: Boolean = false
    var hasEditText: Boolean = false
    var immersionStatusBar: Boolean = false
    var anim: Boolean = false
    var sidePattern: SidePattern = SidePattern.DEFAULT
    var showPattern: ShowPattern = ShowPattern.CURRENT_ACTIVITY
    var gravity: Int = Gravity.START or Gravity.TOP
    var offsetPair: Pair<Int, Int> = Pair(0, 0)
    var locationPair: Pair<Int, Int> = Pair(0, 0)
    var layoutChangedGravity: Int = Gravity.TOP or Gravity.START
    var invokeView: OnInvokeView? = null
    var callbacks: OnFloatCallbacks? = null
    var floatCallbacks: FloatCallbacks? = null
}
