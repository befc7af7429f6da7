/*
 * Runs the real DefaultHipChatTasksExecutor: each test submits or schedules a callable, completes
 * a SettableFuture from the returned promise's done callback, and waits on that future with a
 * timeout. The executor is destroyed after each test.
 */
package com.atlassian.plugins.hipchat.tasks;

import com.atlassian.util.concurrent.Effect;
import com.google.common.util.concurrent.Callables;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class DefaultHipChatTasksExecutorTest
{
    DefaultHipChatTasksExecutor tasksExecutor = new DefaultHipChatTasksExecutor();

    @After
    public final void shutdown() throws Exception
    {
        tasksExecutor.destroy();
    }

    @Test
    public void testExecuteTaskNow() throws Exception
    {
        final SettableFuture<String> result = SettableFuture.create();

        tasksExecutor.submit(Callables.returning("success")).done(setFuture(result));

        Assert.assertEquals("success", result.get(1000, TimeUnit.MILLISECONDS));
    }

    @Test
    public void testExecuteTaskSoon() throws Exception
    {
        final SettableFuture<String> result = SettableFuture.create();

        tasksExecutor.schedule(Callables.returning("success"), 1000, TimeUnit.MILLISECONDS).done(setFuture(result));

        // The two second wait leaves a second of slack over the one second schedule delay.
        Assert.assertEquals("success", result.get(2000, TimeUnit.MILLISECONDS));
    }

    /**
     * Wraps the future in an Effect so a promise's done callback can set it with the task's
     * result.
     */
    private <T> Effect<T> setFuture(final SettableFuture<T> future)
    {
        return new Effect<T>()
        {
            @Override public void apply(final T t)
            {
                future.set(t);
            }
        };
    }
}
