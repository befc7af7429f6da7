// Stand-in for the host product's API (not the maker's code): only the members this project calls.
// Services are looked up in, and exported to, the service registry of the host that is enabling the plug-in.
package com.atlassian.plugins.osgi.javaconfig;

import com.atlassian.plugins.host.ServiceRegistry;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public final class OsgiServices
{
    private OsgiServices()
    {
    }

    public static <T> T importOsgiService(Class<T> type)
    {
        return ServiceRegistry.current().get(type);
    }

    /** Exports the service under the option's types when its bean is created; unexports it when destroyed. */
    public static FactoryBean<ServiceRegistration> exportOsgiService(Object service, ExportOptions options)
    {
        return new ExportFactoryBean(ServiceRegistry.current(), service, options);
    }

    private static final class ExportFactoryBean
            implements FactoryBean<ServiceRegistration>, InitializingBean, DisposableBean, ServiceRegistration<Object>
    {
        private final ServiceRegistry registry;
        private final Object service;
        private final ExportOptions options;

        ExportFactoryBean(ServiceRegistry registry, Object service, ExportOptions options)
        {
            this.registry = registry;
            this.service = service;
            this.options = options;
        }

        @Override
        public void afterPropertiesSet()
        {
            for (Class<?> type : options.types)
            {
                registry.register(type, service);
            }
        }

        @Override
        public void destroy()
        {
            unregister();
        }

        @Override
        public ServiceRegistration getObject()
        {
            return this;
        }

        @Override
        public Class<?> getObjectType()
        {
            return ServiceRegistration.class;
        }

        @Override
        public void unregister()
        {
            for (Class<?> type : options.types)
            {
                registry.unregister(type, service);
            }
        }

        @Override
        public ServiceReference<Object> getReference()
        {
            throw new UnsupportedOperationException("The host stand-in has no service references");
        }

        @Override
        public void setProperties(Dictionary<String, ?> properties)
        {
            throw new UnsupportedOperationException("The host stand-in has no service properties");
        }
    }
}
