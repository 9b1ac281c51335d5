/*
 * Client side of a Binder service that takes a notifier callback and plain string messages.
 * asInterface wraps a binder. Proxy turns each call into a numbered transaction that begins with
 * the interface token, and registerNotifier passes over an IOIfaceNotifier binder that the remote
 * side can call later.
 */
package app.zaldanor.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOIfaceService extends IInterface {
    void registerNotifier(IOIfaceNotifier notifier) throws RemoteException;

    void sendMessage(String action) throws RemoteException;

    abstract class Stub extends Binder implements IOIfaceService {

        public static IOIfaceService asInterface(IBinder iBinder) {
            if (iBinder == null)
                return null;
            // A binder in the same process returns its own object, which skips parceling; a remote
            // binder gets a Proxy.
            IInterface i = iBinder.queryLocalInterface("com.oppo.zaldanor.IOIfaceService");
            if (i != null && i instanceof IOIfaceService)
                return (IOIfaceService) i;
            else
                return new IOIfaceService.Stub.Proxy(iBinder);
        }

        private static class Proxy implements IOIfaceService {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void registerNotifier(IOIfaceNotifier notifier) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.zaldanor.IOIfaceService");
                    // A null notifier is sent as a null binder rather than failing locally.
                    data.writeStrongBinder(null != notifier ? notifier.asBinder() : null);
                    this.remote.transact(154, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void sendMessage(String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.zaldanor.IOIfaceService");
                    data.writeString(msg);
                    // Flag 1 is FLAG_ONEWAY: the call returns without waiting and has no reply
                    // parcel, so remote errors never come back to the caller.
                    this.remote.transact(155, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
