// Stand-in for the host product's event system: synchronous dispatch to @EventListener methods.
package com.atlassian.plugins.host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostEventPublisher implements EventPublisher
{
    private static final Logger log = LoggerFactory.getLogger(HostEventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event)
    {
        for (Object listener : listeners)
        {
            for (Method method : listener.getClass().getMethods())
            {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event))
                {
                    try
                    {
                        method.invoke(listener, event);
                    }
                    catch (InvocationTargetException e)
                    {
                        log.error("Listener {} failed on {}", listener, event, e.getCause());
                    }
                    catch (IllegalAccessException e)
                    {
                        log.error("Listener {} cannot be called", listener, e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener)
    {
        // A listener with no @EventListener method is kept here and is never called, whereas the
        // atlassian-event publisher refuses such a listener with an IllegalArgumentException.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    @Override
    public void unregister(Object listener)
    {
        listeners.remove(listener);
    }
}
