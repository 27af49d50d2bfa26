package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy that forwards calls to a remote binder
 * via blocking IBinder transactions.
 */
public class RemoteProxy implements IInterface {

    public final IBinder binder;
    public final String descriptor;

    public RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    /**
     * Executes a blocking IPC transaction and validates the reply.
     * RuntimeExceptions from readException() propagate after Parcel recycling.
     * The request is always recycled; the caller owns the returned reply.
     */
    public final Parcel transact(Parcel request, int code) throws RemoteException {
        // Obtained before the try so the catch below can recycle it; on success the caller owns it
        // and must recycle it.
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, request, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            // Only RuntimeExceptions recycle the reply here, including those readException
            // rethrows from the remote side.
            reply.recycle();
            throw e;
        } finally {
            // Runs on every path, so callers must not touch the request after this call.
            request.recycle();
        }
        return reply;
    }

    /** Creates a new request Parcel pre-loaded with the interface token. */
    public final Parcel obtainRequest() {
        Parcel data = Parcel.obtain();
        // The token goes first; RemoteStub.onTransact checks it for every custom code.
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

}
