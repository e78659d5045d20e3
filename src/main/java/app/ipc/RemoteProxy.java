/*
 * Client side of a Binder interface: wraps a remote IBinder and its interface descriptor, builds
 * request parcels stamped with that descriptor, and sends them with transact. A caller gets a
 * request from createRequestParcel, fills it, then passes it to transactVoid or transactForReply,
 * and both recycle the request once it has been sent.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {

    public final int mode;
    public final IBinder remote;
    public final String descriptor;

    @Override
    public final IBinder asBinder() {
        // Both branches return the same binder, so mode does not change the result.
        switch (mode) {
            case 0: {
                IBinder binder = remote;
                return binder;
            }
            case 1:
            default: {
                IBinder binder = remote;
                return binder;
            }
        }
    }

    public RemoteProxy(IBinder binder, String descriptor, int mode) {
        this.mode = mode;
        remote = binder;
        this.descriptor = descriptor;
    }

    public Parcel createRequestParcel() {
        Parcel args = Parcel.obtain();
        args.writeInterfaceToken(descriptor);
        return args;
    }

    /**
     * readException rethrows any exception the remote side wrote into the reply, and a
     * RemoteException leaves unchecked through sneakyThrow.
     */
    public void transactVoid(Parcel request, int command) {
        Parcel response = Parcel.obtain();
        try {
            remote.transact(command, request, response, 0);
            response.readException();
        } catch (RemoteException e) {
            // Rethrown without a throws clause
            throw sneakyThrow(e);
        } finally {
            request.recycle();
            response.recycle();
        }
    }

    /**
     * The reply is returned unrecycled, so the caller owns it and must recycle it after reading.
     */
    public Parcel transactForReply(Parcel request, int command) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            remote.transact(command, request, response, 0);
            response.readException();
            return response;
        } catch (RuntimeException e) {
            response.recycle();
            throw e;
        } finally {
            request.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
