/*
 * Declares the callback that ends a resolve through the resolve service: it receives either the
 * resolved service info, or the info together with an NSD error code.
 */
package com.calverex.sdk.matter.nsd;

import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Told how a resolve through the resolve service ended. */
public interface IResolveListener extends IInterface {
    String DESCRIPTOR = "com.calverex.sdk.matter.nsd.IResolveListener";

    void onServiceResolved(NsdServiceInfo serviceInfo) throws RemoteException;

    void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements IResolveListener {
        public Stub() {
            // Registering under DESCRIPTOR makes queryLocalInterface on this binder return the
            // listener itself, so in-process holders of the binder can get the listener back.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
