// Stand-in for the host product's REST module type: javax.ws.rs resources on Jersey 1, jakarta.ws.rs ones on RESTEasy,
// at /rest/<path>/<version> and /rest/<path>/latest.
package com.atlassian.plugins.host;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import org.jboss.resteasy.core.ResteasyDeploymentImpl;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.w3c.dom.Element;

final class RestModules
{
    private RestModules()
    {
    }

    static void mount(Host host, LoadedPlugin plugin, Element module) throws Exception
    {
        List<String> packages = LoadedPlugin.texts(module, "package");
        if (packages.isEmpty())
        {
            packages.add("");
        }
        List<Object> javaxResources = new ArrayList<>();
        List<Object> jakartaResources = new ArrayList<>();
        List<Object> jakartaProviders = new ArrayList<>();
        for (String pkg : packages)
        {
            for (Class<?> type : plugin.classesIn(pkg))
            {
                if (type.isInterface() || java.lang.reflect.Modifier.isAbstract(type.getModifiers()))
                {
                    continue;
                }
                if (type.isAnnotationPresent(javax.ws.rs.Path.class) || type.isAnnotationPresent(javax.ws.rs.ext.Provider.class))
                {
                    javaxResources.add(host.create(plugin, type));
                }
                else if (type.isAnnotationPresent(jakarta.ws.rs.Path.class))
                {
                    jakartaResources.add(host.create(plugin, type));
                }
                else if (type.isAnnotationPresent(jakarta.ws.rs.ext.Provider.class))
                {
                    jakartaProviders.add(host.create(plugin, type));
                }
            }
        }
        String path = module.getAttribute("path");
        // Every module is mounted at /latest whatever its version, whereas the Atlassian REST
        // module type serves /latest from the highest version deployed under the same path.
        String[] prefixes = {"/rest" + path + "/" + module.getAttribute("version"), "/rest" + path + "/latest"};
        if (!javaxResources.isEmpty())
        {
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getSingletons().addAll(javaxResources);
            config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
            config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
            org.eclipse.jetty.ee8.servlet.ServletHolder holder = new org.eclipse.jetty.ee8.servlet.ServletHolder(
                    module.getAttribute("key"), new ServletContainer(config));
            for (String prefix : prefixes)
            {
                host.addJavaxServlet(holder, prefix + "/*");
            }
        }
        if (!jakartaResources.isEmpty())
        {
            ResteasyDeployment deployment = new ResteasyDeploymentImpl();
            deployment.getResources().addAll(jakartaResources);
            deployment.getProviders().addAll(jakartaProviders);
            deployment.getProviders().add(new LicensedOnlyFilter());
            deployment.start();
            for (String prefix : prefixes)
            {
                org.eclipse.jetty.ee10.servlet.ServletHolder holder = new org.eclipse.jetty.ee10.servlet.ServletHolder(
                        module.getAttribute("key") + prefix, new DeploymentServlet(deployment));
                holder.setInitParameter("resteasy.servlet.mapping.prefix", prefix);
                host.addJakartaServlet(holder, prefix + "/*");
            }
        }
    }

    /** RESTEasy's servlet, on a deployment made by the host rather than from the servlet's settings. */
    static class DeploymentServlet extends HttpServletDispatcher
    {
        private final ResteasyDeployment deployment;

        DeploymentServlet(ResteasyDeployment deployment)
        {
            this.deployment = deployment;
        }

        @Override
        public void init(ServletConfig config) throws ServletException
        {
            ServletContext context = config.getServletContext();
            context.setAttribute(ResteasyDeployment.class.getName(), deployment);
            try
            {
                super.init(config);
            }
            finally
            {
                context.removeAttribute(ResteasyDeployment.class.getName());
            }
        }
    }
}
