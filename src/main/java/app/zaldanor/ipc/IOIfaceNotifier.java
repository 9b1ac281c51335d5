/*
 * Binder interface through which another process delivers action strings to this one. Stub handles
 * transaction 1: it checks the interface token, reads one string and passes it to onNotify.
 */
package app.zaldanor.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOIfaceNotifier extends IInterface {
    void onNotify(String action) throws RemoteException;

    abstract class Stub extends Binder implements IOIfaceNotifier {
        public Stub() {
            this.attachInterface(this, "com.oppo.zaldanor.IOIfaceNotifier");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the descriptor query, so callers can check which interface this binder
            // implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.oppo.zaldanor.IOIfaceNotifier");
                return true;
            } else if (code == 1) {
                // Rejects a parcel written for a different interface before reading the string.
                data.enforceInterface("com.oppo.zaldanor.IOIfaceNotifier");
                this.onNotify(data.readString());
                reply.writeNoException();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
