/*
 * Stand-in for CameraX, which is not served: not a CameraX class. A small settable
 * ListenableFuture that the other stand-in classes hand out (provider, focus, torch).
 */
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed once by {@link #set}, {@link #setException} or {@link #cancel}. Listeners
 * run on their executors when it completes, or at once (through the executor) if it already has.
 */
public final class StandInFuture<V> implements ListenableFuture<V> {
    private final List<Runnable> mListeners = new ArrayList<>();
    private boolean mDone = false;
    private boolean mCancelled = false;
    private V mValue = null;
    private Throwable mFailure = null;

    /** Completes with a value. Returns false if the future was already complete. */
    public boolean set(V value) {
        return complete(value, null, false);
    }

    /** Completes with a failure: get() then throws an ExecutionException with that cause. */
    public boolean setException(Throwable failure) {
        return complete(null, failure, false);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(null, null, true);
    }

    private boolean complete(V value, Throwable failure, boolean cancelled) {
        final List<Runnable> listeners;
        synchronized (this) {
            if (mDone) {
                return false;
            }
            mDone = true;
            mValue = value;
            mFailure = failure;
            mCancelled = cancelled;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
            notifyAll();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
        return true;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        final Runnable dispatch = () -> {
            try {
                executor.execute(listener);
            } catch (RuntimeException rejected) {
                // Like Guava, a rejecting executor drops the listener.
            }
        };
        synchronized (this) {
            if (!mDone) {
                mListeners.add(dispatch);
                return;
            }
        }
        dispatch.run();
    }

    @Override
    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return mDone;
    }

    @Override
    public synchronized V get() throws InterruptedException, ExecutionException {
        while (!mDone) {
            wait();
        }
        return result();
    }

    @Override
    public synchronized V get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!mDone) {
            final long left = deadline - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    private V result() throws ExecutionException {
        if (mCancelled) {
            throw new CancellationException("Future was cancelled");
        }
        if (mFailure != null) {
            throw new ExecutionException(mFailure);
        }
        return mValue;
    }
}
