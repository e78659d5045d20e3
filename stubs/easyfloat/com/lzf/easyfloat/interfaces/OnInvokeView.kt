// Stand-in for the float-window library com.lzf.easyfloat: set-up of a float's content view.
package com.lzf.easyfloat.interfaces

import android.view.View

fun interface OnInvokeView {
    fun invoke(view: View)
}
