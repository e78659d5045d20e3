// Stand-in for the float-window library com.lzf.easyfloat: the callbacks of one float window,
// which the app's FloatView and FloatManager call.
package com.lzf.easyfloat.interfaces

import android.view.View

class FloatCallbacks {
    lateinit var builder: Builder

    class Builder {
        /** Whether the window was created, why not, and its view. */
        var createdResult: ((Boolean, String?, View?) -> Unit)? = null
        var show: ((View) -> Unit)? = null
        var dismiss: (() -> Unit)? = null
    }
}
