package app.bridge2

import android.app.Activity

/** The app-market channel's target: the activity that opens the phone maker's app store. */
class AppMarketChannel(val activity: Activity)
