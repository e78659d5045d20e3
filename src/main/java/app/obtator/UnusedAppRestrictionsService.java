/*
 * Handles incoming Binder transactions for the backport service. Call codes are checked against
 * the descriptor, and an interface query returns the descriptor. Code 1 reads the caller's
 * callback binder, resolves it to a local object or a Proxy, then calls into the concrete service
 * subclass.
 */
package app.obtator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.content.UnusedAppRestrictionsBackportService$a;

public interface UnusedAppRestrictionsService extends IInterface {
    public static final String DESCRIPTOR = "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService".replace('$', '.');

    public static abstract class Stub extends Binder implements UnusedAppRestrictionsService {
        @Override // android.os.IInterface
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = UnusedAppRestrictionsService.DESCRIPTOR;
            // Codes 1 to 16777215 are the user call range. enforceInterface throws if the caller's
            // interface token does not match the descriptor.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(descriptor);
            }
            // This is IBinder.INTERFACE_TRANSACTION, which only asks for the descriptor.
            if (code == 1598968902) {
                reply.writeString(descriptor);
                return true;
            }
            // Every other unknown code falls back to Binder's default handling.
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            UnusedAppRestrictionsCallback proxy = null;
            IBinder binder = data.readStrongBinder();
            if (binder != null) {
                // A binder from the same process returns its local object directly; a remote one
                // is wrapped in a Proxy.
                IInterface localInterface = binder.queryLocalInterface(UnusedAppRestrictionsCallback.DESCRIPTOR);
                if (localInterface == null || !(localInterface instanceof UnusedAppRestrictionsCallback)) {
                    Proxy remoteProxy = new Proxy();
                    remoteProxy.remote = binder;
                    proxy = remoteProxy;
                } else {
                    proxy = (UnusedAppRestrictionsCallback) localInterface;
                }
            }
            // The cast requires this stub to be the concrete service subclass, or a
            // ClassCastException is thrown.
            UnusedAppRestrictionsBackportService$a serviceStub = (UnusedAppRestrictionsBackportService$a) this;
            // Without a callback binder, nothing is called, but the transaction is still reported
            // as handled.
            if (proxy == null) {
                return true;
            }
            serviceStub.this$0.a();
            return true;
        }
    }
}
