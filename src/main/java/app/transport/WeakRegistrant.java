package app.transport;

import java.lang.ref.WeakReference;

//Se registra en el monitor de estado mediante una referencia débil y acumula sus banderas
public class WeakRegistrant implements StateMonitor.StateListener {
    protected StateMonitor owner;
    protected int mask = 0;
    private boolean registered = false;
    /**
     * The same reference object is added and removed. The monitor holds only this weak link, never
     * the instance itself.
     */
    private WeakReference<StateMonitor.StateListener> selfRef;

    //Registra esta instancia y toma el estado actual
    protected final void register() {
        if (!registered) {
            // Starts from the monitor's current state. Later addFlags calls OR bits into it.
            mask = owner.state;
            StateMonitor monitor = owner;
            WeakReference<StateMonitor.StateListener> reference = selfRef;
            // Registration is guarded by the listener collection's own lock.
            synchronized (monitor.listeners) {
                monitor.listeners.add(reference);
            }
            registered = true;
        }
    }

    //Anula el registro en el monitor
    protected final void unregister() {
        if (registered) {
            StateMonitor monitor = owner;
            WeakReference<StateMonitor.StateListener> reference = selfRef;
            synchronized (monitor.listeners) {
                monitor.listeners.remove(reference);
            }
            registered = false;
        }
    }

    protected WeakRegistrant(StateMonitor owner) {
        this.owner = owner;
        selfRef = new WeakReference<>(this);
    }

    //Acumula las banderas recibidas
    @Override
    public final void addFlags(int flag) {
        // Bits only accumulate here. Only register reassigns mask.
        mask |= flag;
    }
}
