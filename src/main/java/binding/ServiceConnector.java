/*
 * Keeps one binding to a service for as many remote tasks as need it. post records the task's
 * completer, then either runs the task at once or queues it and starts the binding.
 * onServiceConnected runs the queued tasks, and removeTask unbinds once every recorded completer
 * is removed. All state is guarded by the instance lock, and tasks run on the thread that posts
 * them or that receives the connection.
 */
package binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Binds to a service on the first task, runs the tasks waiting for it once it is connected, and
 * unbinds when no task is left. Only a binder that holds its interface in this process (its
 * queryLocalInterface answers DESCRIPTOR) can be talked to.
 */
public final class ServiceConnector implements ServiceConnection {
    private final Context context;
    private final ServiceLogger logger;
    private final Intent intent;
    private final String descriptor;
    /**
     * Tasks waiting for a connection, in posting order.
     */
    private final List<RemoteTask> pending = new ArrayList<>();
    /**
     * Completers whose answer has not come yet; the binding is kept while this set is not empty.
     */
    private final Set<TaskCompletionSource<?>> tasks = new HashSet<>();
    private IInterface service;
    private boolean bound;

    public ServiceConnector(Context context, ServiceLogger logger, Intent intent, String descriptor) {
        this.context = context.getApplicationContext();
        this.logger = logger;
        this.intent = intent;
        this.descriptor = descriptor;
    }

    public synchronized void post(RemoteTask task, TaskCompletionSource<?> completer) {
        tasks.add(completer);
        if (service != null) {
            task.run();
            return;
        }
        pending.add(task);
        // Only the first post binds; later ones wait in pending. If bindService refuses, every
        // queued task fails and bound stays false, so the next post tries again.
        if (!bound) {
            logger.log("Initiate binding to the service.");
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!bound) {
                logger.log("Failed to bind to the service.");
                failPending(new RemoteException("Failed to bind to the service."));
            }
        }
    }

    /**
     * Null before connection, after a disconnect and after unbinding.
     */
    public IInterface getService() {
        return service;
    }

    /**
     * Called when a task got its answer; the last one unbinds.
     */
    public synchronized void removeTask(TaskCompletionSource<?> completer) {
        tasks.remove(completer);
        if (tasks.isEmpty() && bound) {
            logger.log("Unbind from service.");
            context.unbindService(this);
            bound = false;
            service = null;
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        logger.log("ServiceConnectionImpl.onServiceConnected(%s)", name);
        // A null binder or one without the local interface fails the queued tasks, but the binding
        // stays.
        service = binder == null ? null : binder.queryLocalInterface(descriptor);
        if (service == null) {
            failPending(new RemoteException("The service answers no " + descriptor));
            return;
        }
        // pending is emptied before the tasks run, so each queued task runs exactly once.
        List<RemoteTask> ready = new ArrayList<>(pending);
        pending.clear();
        for (RemoteTask task : ready) {
            task.run();
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        logger.log("ServiceConnectionImpl.onServiceDisconnected(%s)", name);
        // bound stays true, so new posts queue and no second bind starts; the queue runs if the
        // service connects again.
        service = null;
    }

    /**
     * Failing a task does not remove its completer from tasks, so unbinding still waits for
     * removeTask.
     */
    private void failPending(Exception e) {
        for (RemoteTask task : pending) {
            task.fail(e);
        }
        pending.clear();
    }
}
