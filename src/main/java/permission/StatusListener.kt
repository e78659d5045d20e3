package permission

/** Told whether the overlay (draw over other apps) permission was granted. */
fun interface StatusListener {
    fun onOverlayPermissionResult(granted: Boolean)
}
