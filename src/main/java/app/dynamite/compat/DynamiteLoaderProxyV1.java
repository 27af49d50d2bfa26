package app.dynamite.compat;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// Each call writes its arguments and sends them with its own transaction code
public final class DynamiteLoaderProxyV1 extends x0.a_2 {

    public DynamiteLoaderProxyV1(IBinder binder, String interfaceName) {
        super(binder, interfaceName);
    }

    /**
     * Transaction 3, with the same arguments as fetchLoader.
     */
    public final u0.b_2 fetchLoaderWithRemote(u0.d_2 wrapper, String name, int number, u0.d_2 otherWrapper) throws RemoteException {
        Parcel reply;
        Parcel request = this.n();
        x0.c_2.b(request, wrapper);
        request.writeString(name);
        request.writeInt(number);
        x0.c_2.b(request, otherWrapper);
        reply = this.i(request, 3);
        u0.b_2 stub = u0.b_2.a_2.n(reply.readStrongBinder());
        reply.recycle();
        return stub;
    }

    /**
     * Transaction 2. Unlike the other proxy's code 2, this one also sends otherWrapper.
     */
    public final u0.b_2 fetchLoader(u0.d_2 wrapper, String name, int number, u0.d_2 otherWrapper) throws RemoteException {
        Parcel reply;
        Parcel request = this.n();
        x0.c_2.b(request, wrapper);
        request.writeString(name);
        request.writeInt(number);
        x0.c_2.b(request, otherWrapper);
        reply = this.i(request, 2);
        u0.b_2 stub = u0.b_2.a_2.n(reply.readStrongBinder());
        reply.recycle();
        return stub;
    }
}
