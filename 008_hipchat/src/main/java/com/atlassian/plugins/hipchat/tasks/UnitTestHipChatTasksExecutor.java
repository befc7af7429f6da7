/*
 * Runs tasks only when a test moves a virtual clock: each task is filed under a due time and runs
 * on the calling thread once advanceTime reaches or passes that time. Each schedule method wraps
 * the task in a Callable that completes a SettableFuture, returned as a Promise, and stores the
 * wrapper in a DelayedFuture that keeps the same outcome. A TreeMap keyed by due time makes
 * advanceTime run earlier times first and, within one time, tasks in scheduling order.
 */
package com.atlassian.plugins.hipchat.tasks;

import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UnitTestHipChatTasksExecutor implements HipChatTasksExecutor
{
    /**
     * Keys are absolute due times in virtual milliseconds; each list holds the tasks for that time
     * in scheduling order.
     */
    private final Map<Long, List<DelayedFuture<?>>> timesToDelayedFutures;

    /**
     * Virtual clock in milliseconds, starting at 0 and moved only by advanceTime.
     */
    private long currentTestTime;

    public UnitTestHipChatTasksExecutor()
    {
        timesToDelayedFutures = new TreeMap<Long, List<DelayedFuture<?>>>();
        currentTestTime = 0L;
    }

    @Override
    public ListeningScheduledExecutorService getExecutorService()
    {
        // Always throws, so any code that asks this executor for a real executor service fails the
        // test.
        throw new AssertionError("Should remove this method from the interface");
    }

    @Override
    public synchronized <T> Promise<T> submit(Callable<T> callable)
    {
        // Zero delay files the task under the current time, so it still waits for the next
        // advanceTime call; advanceTime(0, ...) is enough to run it.
        return schedule(callable, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized Promise<Void> submit(Runnable callable)
    {
        return schedule(callable, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized <T> Promise<T> schedule(final Callable<T> callable, final long delay, final TimeUnit timeUnit)
    {
        SettableFuture<T> future = SettableFuture.create();

        // Completes the returned promise with the callable's result, or fails it with the
        // callable's exception, which the DelayedFuture keeps as well.
        Callable<T> resultSetter = new Callable<T>()
        {
            @Override
            public T call() throws Exception
            {
                try
                {
                    final T result = callable.call();

                    future.set(result);

                    return result;
                }
                catch (Exception e)
                {
                    future.setException(e);
                    // Rethrowing lets the DelayedFuture record the exception too.
                    throw e;
                }
            }
        };

        scheduleDelayedFuture(resultSetter, delay, timeUnit);

        return Promises.forListenableFuture(future);
    }

    @Override
    public synchronized Promise<Void> schedule(final Runnable callable, final long delay, final TimeUnit timeUnit)
    {
        SettableFuture<Void> future = SettableFuture.create();

        Callable<Void> resultSetter = new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                try
                {
                    callable.run();
                }
                catch (RuntimeException e)
                {
                    future.setException(e);
                    throw e;
                }

                // Reached only when run returns normally; a RuntimeException has already failed
                // the future above.
                future.set(null);

                return null;
            }
        };

        scheduleDelayedFuture(resultSetter, delay, timeUnit);

        return Promises.forListenableFuture(future);
    }

    public synchronized void advanceTime(long duration, TimeUnit timeUnit)
    {
        // For example, advanceTime(2, TimeUnit.SECONDS) moves the clock by 2000.
        long durationMilliseconds = timeUnit.toMillis(duration);

        currentTestTime += durationMilliseconds;

        List<Long> timesToRemove = new LinkedList<Long>();

        // Runs over a copy of the schedule, since a running task may schedule or cancel others.
        mainLoop : for (Map.Entry<Long, List<DelayedFuture<?>>> entry : new TreeMap<Long, List<DelayedFuture<?>>>(timesToDelayedFutures).entrySet())
        {
            long time = entry.getKey();

            // Keys are in ascending order, so the first time still in the future ends the loop:
            // with the clock at 1500 and tasks at 1000 and 2000, only the first runs.
            if (time > currentTestTime)
            {
                break mainLoop;
            }

            // The copied map shares these list objects with the live one, so removals here change
            // the schedule; a task filed under a time not in the copy waits for the next
            // advanceTime call.
            List<DelayedFuture<?>> delayedFutures = entry.getValue();

            // Each task leaves its list before it runs; a task added to this time meanwhile runs too.
            while (!delayedFutures.isEmpty())
            {
                delayedFutures.remove(0).run();
            }

            timesToRemove.add(time);
        }

        // The emptied times are taken off the schedule after the loop.
        for (long timeToRemove : timesToRemove)
        {
            timesToDelayedFutures.remove(timeToRemove);
        }
    }

    private synchronized <T> DelayedFuture<T> scheduleDelayedFuture(Callable<T> operation, long delay, TimeUnit timeUnit)
    {
        final long delayMilliseconds = timeUnit.toMillis(delay);
        // A task scheduled with delay 250 while the clock reads 1000 is filed under 1250.
        final long scheduleTime = currentTestTime + delayMilliseconds;

        DelayedFuture<T> delayedFuture = new DelayedFuture<T>(scheduleTime, operation);

        List<DelayedFuture<?>> delayedFutures = timesToDelayedFutures.get(scheduleTime);

        if (delayedFutures == null)
        {
            delayedFutures = new LinkedList<DelayedFuture<?>>();
            timesToDelayedFutures.put(scheduleTime, delayedFutures);
        }

        delayedFutures.add(delayedFuture);

        return delayedFuture;
    }

    /**
     * Searches the times in order for the first list holding this task, takes it out and drops
     * that time once its list is empty. Returns false when the task is not filed, as after
     * advanceTime has taken it out to run.
     */
    private synchronized boolean removeDelayedFuture(DelayedFuture<?> delayedFuture)
    {
        boolean removed = false;

        long removalTime = -1L;
        boolean unmapRequired = false;
        mainLoop: for (Map.Entry<Long, List<DelayedFuture<?>>> entry : timesToDelayedFutures.entrySet())
        {
            List<DelayedFuture<?>> delayedFutures = entry.getValue();

            removed = delayedFutures.remove(delayedFuture);

            if (removed)
            {
                removalTime = entry.getKey();
                unmapRequired = delayedFutures.size() == 0;
                break mainLoop;
            }
        }

        if (unmapRequired)
        {
            timesToDelayedFutures.remove(removalTime);
        }

        return removed;
    }

    /**
     * A task filed under its due time; run executes it at most once and keeps its result or
     * exception for get.
     */
    final private class DelayedFuture<T> implements ScheduledFuture<T>, Runnable
    {
        private final long executionTime;

        private final Callable<T> operation;

        private boolean cancelled;

        private boolean done;

        private T operationResult;

        private Exception operationException;

        public DelayedFuture(final long executionTime, final Callable<T> operation)
        {
            this.cancelled = false;
            this.done = false;
            this.executionTime = executionTime;
            this.operation = operation;
            this.operationException = null;
        }

        @Override
        public long getDelay(TimeUnit timeUnit)
        {
            // Counts from the virtual clock: due at 1000 with the clock at 400 gives 600 ms; the
            // value turns negative once the task is overdue.
            long delayMilliseconds = executionTime - currentTestTime;
            return timeUnit.convert(delayMilliseconds, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o)
        {
            throw new UnsupportedOperationException("not supported");
        }

        @Override
        public T get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException
        {
            return get();
        }

        @Override
        public T get() throws InterruptedException, ExecutionException
        {
            if (done)
            {
                if (operationException == null)
                {
                    return operationResult;
                }
                else
                {
                    throw new ExecutionException(operationException);
                }
            }

            // Reached before the task has run: there is no waiting, so asking for an unfinished
            // result fails the test.
            throw new AssertionError("Blocking operation not supported");
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning)
        {
            // Reports true only if the task has not run yet; removal from the schedule is
            // attempted either way, and the SettableFuture behind the Promise is not touched.
            cancelled = !done;
            removeDelayedFuture(this);

            return cancelled;
        }

        @Override
        public boolean isCancelled()
        {
            return cancelled;
        }

        @Override
        public boolean isDone()
        {
            return done;
        }

        @Override
        public void run()
        {
            // A cancelled or finished task does nothing, so each task runs at most once.
            if (cancelled || done)
            {
                return;
            }

            try
            {
                this.operationResult = operation.call();
            }
            catch (Exception e)
            {
                // Caught here so one failing task does not stop advanceTime from running the rest;
                // the wrapper has already failed the Promise.
                this.operationException = e;
            }
            finally
            {
                // Set in finally so get reports the stored exception after a failure.
                done = true;
            }
        }

        @Override
        public String toString()
        {
            return operation.toString() + " scheduled at " + executionTime;
        }
    }
}
