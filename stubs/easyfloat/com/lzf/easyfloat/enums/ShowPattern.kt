// Stand-in for the float-window library com.lzf.easyfloat: when a float window shows.
package com.lzf.easyfloat.enums

enum class ShowPattern { ONLY_FOREGROUND, ONLY_BACKGROUND, ALL_TIME, CURRENT_ACTIVITY }
