/*
 * Attaches one throwable to another as suppressed, choosing how from the Android API level that
 * SdkVersion reads once by reflection.
 */
package app.compat

import app.platform.SuppressionBase

open class SuppressionCompat : SuppressionBase() {
    final override fun addSuppressed(cause: Throwable, exception: Throwable) {
        val sdkInt = SdkVersion.sdkInt
        // Below level 19 the base class handles it; a null level (not Android, or the lookup
        // failed) falls through to Throwable.addSuppressed.
        if (sdkInt != null && sdkInt < 19) {
            super.addSuppressed(cause, exception)
        } else {
            cause.addSuppressed(exception)
        }
    }

    // Android API level read via reflection; null when unavailable or not positive.
    object SdkVersion {
        val sdkInt: Int? = run {
            try {
                val buildClass = Class.forName("android.os.Build\$VERSION")
                val sdkIntField = buildClass.getField("SDK_INT")
                val value = sdkIntField.get(null)
                if (value is Int && value > 0) value else null
            } catch (e: Throwable) {
                null
            }
        }
    }
}
