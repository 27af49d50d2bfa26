/*
 * Binder proxy for a second form of the remote loader interface, sending four calls through
 * RemoteProxy with transaction codes 8, 4, 7 and 2. Each call writes a wrapper's binder, null when
 * the wrapper is null, then a string, then values specific to that call. The order of writes must
 * match the order in which the remote side reads them. Every reply carries one strong binder,
 * which is turned into an IObjectWrapper before the reply is recycled.
 */
package app.dynamite.compat;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import app.ipc.RemoteProxy;

// Each call writes its arguments and sends them with its own transaction code
public final class DynamiteLoaderProxyV2 extends RemoteProxy {

    public DynamiteLoaderProxyV2(IBinder binder, String interfaceName) {
        super(binder, interfaceName);
    }

    /**
     * Sends the same three fields as fetchLoader plus a second wrapper's binder after the int,
     * under code 8.
     */
    public final IObjectWrapper fetchLoaderWithRemote(IObjectWrapper wrapper, String name, int number, IObjectWrapper otherWrapper) throws RemoteException {
        Parcel reply;
        Parcel request = this.obtainRequest();
        request.writeStrongBinder(wrapper == null ? null : wrapper.asBinder());
        request.writeString(name);
        request.writeInt(number);
        request.writeStrongBinder(otherWrapper == null ? null : otherWrapper.asBinder());
        reply = this.transact(request, 8);
        IObjectWrapper stub = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return stub;
    }

    /**
     * Writes the same three fields as fetchLoader; only the transaction code differs, 4 instead of
     * 2.
     */
    public final IObjectWrapper fetchLoaderByVersion(IObjectWrapper wrapper, String name, int number) throws RemoteException {
        Parcel reply;
        Parcel request = this.obtainRequest();
        request.writeStrongBinder(wrapper == null ? null : wrapper.asBinder());
        request.writeString(name);
        request.writeInt(number);

        reply = this.transact(request, 4);
        IObjectWrapper stub = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return stub;
    }

    public final IObjectWrapper fetchLoaderWithFlag(IObjectWrapper wrapper, String name, boolean flag, long value) throws RemoteException {
        Parcel reply;
        Parcel request = this.obtainRequest();
        request.writeStrongBinder(wrapper == null ? null : wrapper.asBinder());
        request.writeString(name);
        // The boolean goes over as an int, 1 for true and 0 for false, followed by the long.
        request.writeInt(flag ? 1 : 0);
        request.writeLong(value);
        reply = this.transact(request, 7);
        IObjectWrapper stub = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return stub;
    }

    public final IObjectWrapper fetchLoader(IObjectWrapper wrapper, String name, int number) throws RemoteException {
        Parcel reply;
        Parcel request = this.obtainRequest();
        request.writeStrongBinder(wrapper == null ? null : wrapper.asBinder());
        request.writeString(name);
        request.writeInt(number);

        reply = this.transact(request, 2);
        IObjectWrapper stub = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return stub;
    }
}
