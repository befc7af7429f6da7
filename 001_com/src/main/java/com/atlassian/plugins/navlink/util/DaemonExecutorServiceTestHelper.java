/*
 * Builds a DaemonExecutorService for tests that runs each task synchronously on the caller's
 * thread before returning. The submit methods wrap the result in an already-completed Future, or a
 * failed one when a Callable throws, so callers keep the Future API without real threads. Timeout
 * arguments are accepted but ignored, and the only state is a shutdown flag.
 */
package com.atlassian.plugins.navlink.util;

import com.atlassian.plugins.navlink.util.executor.DaemonExecutorService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DaemonExecutorServiceTestHelper
{
    /**
     * Test helper that runs tasks in the same thread just like {@link com.google.common.util.concurrent.MoreExecutors#sameThreadExecutor()}
     * but returning Future objects.
     */
    public static DaemonExecutorService sameThreadExecutorService()
    {
        return new DaemonExecutorService()
        {
            // Set by shutdown and shutdownNow and read only by isShutdown and isTerminated;
            // execute and submit do not consult it.
            private boolean shutdown;

            @Override
            public void execute(final Runnable command)
            {
                command.run();
            }

            @Override
            public <T> Future<T> submit(final Runnable task, final T result)
            {
                task.run();
                return Futures.immediateFuture(result);
            }

            @Override
            public Future<?> submit(final Runnable task)
            {
                task.run();
                return Futures.<Object>immediateFuture(null);
            }

            @Override
            public <T> Future<T> submit(final Callable<T> task)
            {
                // The Callable runs before submit returns; any Exception it throws is captured in
                // a failed Future rather than thrown, so the failure shows only when get is
                // called.
                try
                {
                    return Futures.immediateFuture(task.call());
                }
                catch (Exception ex)
                {
                    return Futures.immediateFailedCheckedFuture(ex);
                }
            }

            @Override
            public List<Runnable> shutdownNow()
            {
                shutdown();
                // Nothing is ever queued, so there are no pending tasks to hand back and the list
                // is empty.
                return Lists.newArrayList();
            }

            @Override
            public void shutdown()
            {
                shutdown = true;
            }

            @Override
            public boolean isTerminated()
            {
                // Tasks finish inside the call that submits them, so once shut down nothing is
                // left running and terminated equals shut down.
                return shutdown;
            }

            @Override
            public boolean isShutdown()
            {
                return shutdown;
            }

            @Override
            public <T> T invokeAny(final Collection<? extends Callable<T>> tasks, final long timeout, final TimeUnit unit) throws
                    InterruptedException, ExecutionException, TimeoutException
            {
                return invokeAny(tasks);
            }

            @Override
            public <T> T invokeAny(final Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException
            {
                try
                {
                    T result = null;
                    // Only the first task is called and its result returned; the rest never run.
                    // An empty collection skips the loop and returns null, and a throwing first
                    // task is wrapped in ExecutionException.
                    for (Callable<T> task : tasks)
                    {
                        result = task.call();
                        break;
                    }
                    return result;
                }
                catch (Exception ex)
                {
                    throw new ExecutionException(ex);
                }
            }

            @Override
            public <T> List<Future<T>> invokeAll(final Collection<? extends Callable<T>> tasks,
                    final long timeout, final TimeUnit unit) throws InterruptedException
            {
                return invokeAll(tasks);
            }

            @Override
            public <T> List<Future<T>> invokeAll(final Collection<? extends Callable<T>> tasks) throws InterruptedException
            {
                // Unlike invokeAny, every task runs in order and a failure is recorded as a failed
                // Future without stopping the rest; three tasks where the second throws give
                // success, failure, success.
                List<Future<T>> results = Lists.newArrayList();
                for (Callable<T> task : tasks)
                {
                    try
                    {
                        results.add(Futures.immediateFuture(task.call()));
                    }
                    catch (Exception ex)
                    {
                        results.add(Futures.<T>immediateFailedCheckedFuture(ex));
                    }
                }
                return results;
            }

            @Override
            public boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException
            {
                // All work has already completed synchronously, so waiting succeeds at once.
                return true;
            }

            @Override
            public <O, I extends Iterable<O>> ImmutableList<O> invokeAllAndGet(
                    Iterable<? extends Callable<I>> callables, long timeout, TimeUnit unit)
                    throws ExecutionException, InterruptedException
            {
                // Each callable's Iterable result is flattened into one ImmutableList in callable
                // order, so [a, b] then [c] yields [a, b, c]. The first exception ends the loop,
                // skipping later callables, and is rethrown wrapped in ExecutionException.
                try
                {
                    ImmutableList.Builder<O> builder = ImmutableList.builder();
                    for (Callable<I> callable : callables)
                    {
                        builder.addAll(callable.call());
                    }
                    return builder.build();
                }
                catch (Exception ex)
                {
                    throw new ExecutionException(ex);
                }
            }

        };
    }

}
