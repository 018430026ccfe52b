/*
 * Declares the in-process binder contract for resolving an NSD service. resolve reports its
 * outcome to an IResolveListener, and destroy ends the service.
 */
package com.calverex.sdk.matter.nsd;

import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The resolve service's binder interface (in-process). */
public interface INsdResolveService extends IInterface {
    String DESCRIPTOR = "com.calverex.sdk.matter.nsd.INsdResolveService";

    void resolve(NsdServiceInfo serviceInfo, IResolveListener listener) throws RemoteException;

    void destroy() throws RemoteException;

    abstract class Stub extends Binder implements INsdResolveService {
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object.
            attachInterface(this, DESCRIPTOR);
        }

        public static INsdResolveService asInterface(IBinder binder) {
            // A null binder gives null. A binder with no local interface under DESCRIPTOR, such as
            // one from another process, is not wrapped and also gives null.
            return binder == null ? null : (INsdResolveService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
