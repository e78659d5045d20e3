/*
 * A Binder interface for the callback side; it holds only its descriptor.
 */
package app.obtator;

import android.os.IInterface;

public interface UnusedAppRestrictionsCallback extends IInterface {
    public static final String DESCRIPTOR = "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback".replace('$', '.');
}
