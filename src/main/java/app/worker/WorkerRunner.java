/*
 * Contract for running a Task and returning its execute result, annotated for worker threads.
 */
package app.worker;

import androidx.annotation.WorkerThread;

@WorkerThread
public interface WorkerRunner {
    public interface Task<T> {
        T execute();
    }

    <T> T runTask(Task<T> task);
}
