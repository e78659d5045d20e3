// Stand-in for the float-window library com.lzf.easyfloat: a listener set on a float's config,
// told whether the window was created.
package com.lzf.easyfloat.interfaces

import android.view.View

interface OnFloatCallbacks {
    fun createdResult(isCreated: Boolean, msg: String?, view: View?)
}
