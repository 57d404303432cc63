/*
 * Runnable that passes the dispatcher it was given to RequestDispatcher.cleanUp when run.
 */
package app.transport;

final class CleanupTask implements Runnable {
    private RequestDispatcher target;

    CleanupTask(RequestDispatcher target) {
        this.target = target;
    }

    @Override
    public final void run() {
        RequestDispatcher.cleanUp(target);
    }
}
