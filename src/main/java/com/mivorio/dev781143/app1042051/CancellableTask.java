package com.mivorio.dev781143.app1042051;

/**
 * A background task that can be cancelled, as AsyncTask can.
 */
interface CancellableTask {
    /**
     * Has the same signature as AsyncTask.cancel, so an AsyncTask subclass satisfies it with no
     * extra code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
