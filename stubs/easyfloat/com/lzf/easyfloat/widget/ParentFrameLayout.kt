// Stand-in for the float-window library com.lzf.easyfloat: the root view of a float window.
package com.lzf.easyfloat.widget

import android.content.Context
import android.widget.FrameLayout
import com.lzf.easyfloat.data.FloatConfig

open class ParentFrameLayout(context: Context, val config: FloatConfig) : FrameLayout(context)
