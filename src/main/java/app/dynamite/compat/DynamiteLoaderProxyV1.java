/*
 * Client-side Binder proxy that sends two remote loader calls through RemoteProxy. Both calls
 * write the same layout: a wrapper's binder (null when the wrapper is null), a string, an int and
 * a second wrapper's binder. They differ only in transaction code, 3 or 2. The reply holds one
 * strong binder, which is converted to an IObjectWrapper and returned, and the reply parcel is
 * recycled after that read.
 */
package app.dynamite.compat;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import app.ipc.RemoteProxy;

// Each call writes its arguments and sends them with its own transaction code
public final class DynamiteLoaderProxyV1 extends RemoteProxy {

    public DynamiteLoaderProxyV1(IBinder binder, String interfaceName) {
        super(binder, interfaceName);
    }

    public final IObjectWrapper fetchLoaderWithRemote(IObjectWrapper wrapper, String name, int number, IObjectWrapper otherWrapper) throws RemoteException {
        Parcel reply;
        Parcel request = this.obtainRequest();
        request.writeStrongBinder(wrapper == null ? null : wrapper.asBinder());
        request.writeString(name);
        request.writeInt(number);
        request.writeStrongBinder(otherWrapper == null ? null : otherWrapper.asBinder());
        reply = this.transact(request, 3);
        // The binder must be read before recycle, since a recycled parcel can be handed out again.
        IObjectWrapper stub = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return stub;
    }

    public final IObjectWrapper fetchLoader(IObjectWrapper wrapper, String name, int number, IObjectWrapper otherWrapper) throws RemoteException {
        Parcel reply;
        Parcel request = this.obtainRequest();
        request.writeStrongBinder(wrapper == null ? null : wrapper.asBinder());
        request.writeString(name);
        request.writeInt(number);
        request.writeStrongBinder(otherWrapper == null ? null : otherWrapper.asBinder());
        reply = this.transact(request, 2);
        IObjectWrapper stub = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return stub;
    }
}
