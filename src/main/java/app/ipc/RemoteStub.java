package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server-side stub that dispatches incoming IBinder transactions
 * to {@link #onRequest}. Subclasses override {@link #onRequest}
 * to handle custom transaction codes.
 */
public class RemoteStub extends Binder implements IInterface {

    // Codes above this value are system transactions handled by Binder itself
    private static final int LAST_CUSTOM_CODE = IBinder.LAST_CALL_TRANSACTION;

    public RemoteStub(String descriptor) {
        // Registers this stub under the descriptor, which getInterfaceDescriptor later returns for
        // the token check.
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Handles a custom transaction. Returns {@code true} if the request
     * was recognized, {@code false} otherwise. Subclasses override this
     * to implement their interface methods.
     */
    public boolean onRequest(int code, Parcel request, Parcel reply) {
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel request, Parcel reply, int flags)
            throws RemoteException {
        // Custom codes must start with the token written by obtainRequest; enforceInterface fails
        // the call on a mismatch.
        if (code <= LAST_CUSTOM_CODE) {
            request.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, request, reply, flags)) {
            return true;
        }
        return onRequest(code, request, reply);
    }

}
