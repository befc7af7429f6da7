// Stand-in for the host product's service registry: services that the host and the plug-ins export, by interface.
package com.atlassian.plugins.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceRegistry
{
    /** The registry of the host that is enabling a plug-in on this thread. */
    private static final ThreadLocal<ServiceRegistry> CURRENT = new ThreadLocal<>();

    private final Map<Class<?>, List<Object>> services = new ConcurrentHashMap<>();

    public void register(Class<?> type, Object service)
    {
        services.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(service);
    }

    public void unregister(Class<?> type, Object service)
    {
        services.getOrDefault(type, new ArrayList<>()).remove(service);
    }

    public <T> T get(Class<T> type)
    {
        List<T> all = getAll(type);
        if (all.isEmpty())
        {
            throw new IllegalStateException("No service exported as " + type.getName());
        }
        return all.get(0);
    }

    public <T> List<T> getAll(Class<T> type)
    {
        List<T> result = new ArrayList<>();
        for (Object service : services.getOrDefault(type, List.of()))
        {
            result.add(type.cast(service));
        }
        return result;
    }

    public static ServiceRegistry current()
    {
        ServiceRegistry registry = CURRENT.get();
        if (registry == null)
        {
            throw new IllegalStateException("No plug-in is being enabled on this thread");
        }
        return registry;
    }

    public void makeCurrent()
    {
        CURRENT.set(this);
    }

    public static void clearCurrent()
    {
        CURRENT.remove();
    }
}
