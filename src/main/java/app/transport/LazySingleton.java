package app.transport;

import java.util.concurrent.atomic.AtomicReference;

//Administra la unica instancia para la clase
public final class LazySingleton {
    private static final AtomicReference<LazySingleton> INSTANCE = new AtomicReference<>();

    private LazySingleton() {
    }

    //Devuelve la unica instancia manejada del Singleton
    public static LazySingleton getInstance() {
        // Racing callers may each allocate one, but only the first stored instance is ever
        // returned.
        INSTANCE.compareAndSet(null, new LazySingleton());
        return INSTANCE.get();
    }

    public static void warmUp() {
    }
}
