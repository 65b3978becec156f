package binding;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Work to run once the service is connected. A failure while it runs ends its task with that
 * failure.
 */
public abstract class RemoteTask implements Runnable {
    private final TaskCompletionSource<?> completer;

    protected RemoteTask(TaskCompletionSource<?> completer) {
        this.completer = completer;
    }

    protected abstract void execute();

    @Override
    public final void run() {
        try {
            execute();
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    public final void fail(Exception e) {
        completer.trySetException(e);
    }
}
