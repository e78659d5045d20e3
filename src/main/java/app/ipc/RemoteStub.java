/*
 * Server side of a Binder interface: registers itself under a descriptor and sends each incoming
 * transaction to an overridable handler chosen by mode. Mode 0 calls handleCustomTransaction with
 * the command first; any other mode calls handleTransaction with the parcel first.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

    public final int mode;

    @Override
    public final IBinder asBinder() {
        switch (mode) {
            case 1:
            default: {
                IBinder binder = this;
                return binder;
            }
            case 0: {
                IBinder binder = this;
                return binder;
            }
        }
    }

    /**
     * attachInterface lets queryLocalInterface return this object for the descriptor; both
     * branches do the same.
     */
    public RemoteStub(String descriptor, int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                this.attachInterface(this, descriptor);
                break;
            default:
                this.attachInterface(this, descriptor);
                break;
        }
    }

    @Override
    public final boolean onTransact(int command, Parcel request, Parcel response, int flags) throws RemoteException {
        switch (mode) {
            case 0: {
                // Codes above 16777215 (0x00FFFFFF, the last user transaction code) try Binder's
                // built-in handling first and fall through to the handler when it returns false;
                // lower codes must carry a matching interface token.
                if (command > 16777215) {
                    if (super.onTransact(command, request, response, flags)) {
                        return true;
                    }
                } else {
                   request.enforceInterface(this.getInterfaceDescriptor());
                }
                return this.handleCustomTransaction(command, request, response);
            }
            case 1:
            default: {
                if (command > 16777215) {
                    if (super.onTransact(command, request, response, flags)) {
                        return true;
                    }
                } else {
                    request.enforceInterface(this.getInterfaceDescriptor());
                }
                return this.handleTransaction(request, command);
            }
        }
    }

    /**
     * By default the command is reported as not handled.
     */
    public boolean handleCustomTransaction(int transactionCode, Parcel request, Parcel reply) {
        return false;
    }

    public boolean handleTransaction(Parcel request, int transactionCode) {
        throw null;
    }

}
