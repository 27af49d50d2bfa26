package app.dynamite.compat;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// Each call writes its arguments and sends them with its own transaction code
public final class DynamiteLoaderProxyV2 extends x0.a_2 {

    public DynamiteLoaderProxyV2(IBinder binder, String interfaceName) {
        super(binder, interfaceName);
    }

    /**
     * Transaction 8. The argument order wrapper, name, number, otherWrapper must match what the
     * remote side reads.
     */
    public final u0.b_2 fetchLoaderWithRemote(u0.d_2 wrapper, String name, int number, u0.d_2 otherWrapper) throws RemoteException {
        Parcel reply;
        Parcel request = this.n();
        x0.c_2.b(request, wrapper);
        request.writeString(name);
        request.writeInt(number);
        x0.c_2.b(request, otherWrapper);
        reply = this.i(request, 8);
        u0.b_2 stub = u0.b_2.a_2.n(reply.readStrongBinder());
        reply.recycle();
        return stub;
    }

    /**
     * Transaction 4, with the same arguments as fetchLoader but a different code.
     */
    public final u0.b_2 fetchLoaderByVersion(u0.d_2 wrapper, String name, int number) throws RemoteException {
        Parcel reply;
        Parcel request = this.n();
        x0.c_2.b(request, wrapper);
        request.writeString(name);
        request.writeInt(number);

        reply = this.i(request, 4);
        u0.b_2 stub = u0.b_2.a_2.n(reply.readStrongBinder());
        reply.recycle();
        return stub;
    }

    /**
     * Transaction 7. The flag is sent as int 1 or 0, followed by the long.
     */
    public final u0.b_2 fetchLoaderWithFlag(u0.d_2 wrapper, String name, boolean flag, long value) throws RemoteException {
        Parcel reply;
        Parcel request = this.n();
        x0.c_2.b(request, wrapper);
        request.writeString(name);
        request.writeInt(flag ? 1 : 0);
        request.writeLong(value);
        reply = this.i(request, 7);
        u0.b_2 stub = u0.b_2.a_2.n(reply.readStrongBinder());
        reply.recycle();
        return stub;
    }

    /**
     * Transaction 2. The reply is recycled only after its binder has been read.
     */
    public final u0.b_2 fetchLoader(u0.d_2 wrapper, String name, int number) throws RemoteException {
        Parcel reply;
        Parcel request = this.n();
        x0.c_2.b(request, wrapper);
        request.writeString(name);
        request.writeInt(number);

        reply = this.i(request, 2);
        u0.b_2 stub = u0.b_2.a_2.n(reply.readStrongBinder());
        reply.recycle();
        return stub;
    }
}
