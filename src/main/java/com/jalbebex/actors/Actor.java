package com.jalbebex.actors;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * An actor: messages sent to it are handled one at a time, in order, by receive() on a
 * background thread. send() returns a future that completes with receive()'s answer, or fails
 * with what receive() threw (which also goes to rescue()). A send from inside receive() to the
 * same actor is handled at once, on the same thread.
 */
public abstract class Actor {
    private static final String TAG = "Actor";

    private static final ThreadFactory DAEMONS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "actor");
            t.setDaemon(true);
            return t;
        }
    };
    private static final ExecutorService POOL = Executors.newCachedThreadPool(DAEMONS);
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(DAEMONS);

    private final ArrayDeque<Runnable> mailbox = new ArrayDeque<Runnable>();
    private boolean running;
    private volatile Thread current;

    public Actor() {
    }

    public abstract Object receive(Object message);

    public ListenableFuture<Object> send(final Object message) {
        final SettableFuture<Object> result = SettableFuture.create();
        if (Thread.currentThread() == current) {
            handle(message, result);
            return result;
        }
        synchronized (mailbox) {
            mailbox.add(new Runnable() {
                @Override
                public void run() {
                    handle(message, result);
                }
            });
            if (!running) {
                running = true;
                POOL.execute(new Runnable() {
                    @Override
                    public void run() {
                        drain();
                    }
                });
            }
        }
        return result;
    }

    /** Sends message to this actor after delayMs milliseconds. */
    public void after(long delayMs, final Object message) {
        TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                send(message);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Called with what receive() threw; the message's future fails with the same cause. */
    public void rescue(ActorExecutionException error) {
        Log.e(TAG, "Error in " + getClass().getName(), error.getInnerException());
    }

    protected <T> SettableFuture<T> promise() {
        return SettableFuture.create();
    }

    protected void runOnMainThread(Runnable block) {
        new Handler(Looper.getMainLooper()).post(block);
    }

    private void drain() {
        current = Thread.currentThread();
        try {
            while (true) {
                Runnable next;
                synchronized (mailbox) {
                    next = mailbox.poll();
                    if (next == null) {
                        running = false;
                        return;
                    }
                }
                next.run();
            }
        } finally {
            current = null;
        }
    }

    private void handle(Object message, SettableFuture<Object> result) {
        try {
            result.set(receive(message));
        } catch (Throwable t) {
            try {
                rescue(new ActorExecutionException(t));
            } catch (Throwable ignored) {
                Log.e(TAG, "rescue failed", ignored);
            }
            result.setException(t);
        }
    }
}
