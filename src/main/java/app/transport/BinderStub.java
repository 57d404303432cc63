/*
 * Binder base for the service side of an interface: dispatchTransact passes codes above 0xFFFFFF
 * to Binder's own handling, and for lower codes only checks the interface token.
 */
package app.transport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {

    //Los códigos mayores a 0xFFFFFF los atiende Binder; el resto solo verifica el descriptor
    protected final boolean dispatchTransact(int op, Parcel parcelIn, Parcel parcelOut, int flags) throws RemoteException {
        boolean answer;
        if (op > 0xFFFFFF) {
            answer = super.onTransact(op, parcelIn, parcelOut, flags);
        } else {
            // A wrong token makes enforceInterface throw; with a matching token the call still
            // returns false.
            parcelIn.enforceInterface(getInterfaceDescriptor());
            answer = false;
        }
        return answer;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
