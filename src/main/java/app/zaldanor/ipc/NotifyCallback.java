/*
 * Callback carrying one action string, with no Binder or RemoteException involved.
 */
package app.zaldanor.ipc;

public interface NotifyCallback {
    void onNotify(String action);
}
