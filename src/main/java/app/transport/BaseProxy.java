package app.transport;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

//Proxy base para interfaces remotas mediante Binder
public class BaseProxy implements IInterface {
    private final String descriptor;
    private final IBinder binder;

    protected BaseProxy(IBinder iBinder, String descriptor) {
        binder = iBinder;
        this.descriptor = descriptor;
    }

    //Envía la transacción y devuelve la respuesta; el llamador debe reciclarla
    protected final Parcel transact(int operation, Parcel parcel) throws RemoteException {
        // On success the caller owns the returned reply and must recycle it.
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(operation, parcel, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            // The reply is recycled here because a failed call never returns it.
            reply.recycle();
            throw e;
        } finally {
            // The request parcel is always consumed, so callers must not reuse it afterwards.
            parcel.recycle();
        }
        return reply;
    }

    //Transacción unidireccional con el código 1; las excepciones se relanzan sin declararlas
    protected final void transactOneway(Parcel parcel) {
        try {
            try {
                // Flag 1 is FLAG_ONEWAY. There is no reply parcel and the call does not wait for
                // the remote side.
                binder.transact(1, parcel, null, 1);
            } finally {
                parcel.recycle();
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as RemoteException pass through unchanged without being
            // declared.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    //Transacción cuya respuesta solo se revisa por excepciones
    protected final void transactVoid(int operation, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(operation, parcel, reply, 0);
            reply.readException();
        } finally {
            parcel.recycle();
            // Both parcels are released. Nothing from the reply outlives this call.
            reply.recycle();
        }
    }

    //Crea un Parcel con el token de interfaz escrito
    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The receiving stub checks this token with enforceInterface before reading arguments.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable is rethrown as-is. The return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}
