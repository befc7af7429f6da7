// Stand-in for the host product: Jetty with a javax (ee8) and a jakarta (ee10) context, the plug-ins found on the
// classpath and in the plugins folder, and the host services that they use.
package com.atlassian.plugins.host;

import bucket.user.UserAccessor;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.persistence.dao.ContentPermissionSetDao;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.impl.StaticPlugin;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkDelayedEvent;
import com.atlassian.plugins.landlord.spi.LandlordRequests;
import com.atlassian.pocketknife.api.lifecycle.modules.DynamicModuleDescriptorFactory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.lifecycle.LifecycleManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.tenancy.api.TenantAccessor;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.WebResourceAssemblerFactory;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.sf.hibernate.SessionFactory;

import org.eclipse.jetty.http.pathmap.PathSpec;
import org.eclipse.jetty.http.pathmap.ServletPathSpec;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotatedBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.w3c.dom.Element;

public class Host
{
    private static final Logger log = LoggerFactory.getLogger(Host.class);

    private final int port = Integer.getInteger("host.port", 2990);
    private final String contextPath = System.getProperty("host.contextPath", "");
    private final String configuredBaseUrl = System.getProperty("host.baseUrl");
    private final String pluginsFolder = System.getProperty("host.plugins");
    private final Set<String> readOnlyDarkFeatures = Arrays.stream(System.getProperty("host.darkFeatures", "")
            .split("[,\\s]+")).filter(key -> !key.isEmpty()).collect(Collectors.toSet());

    private final Users users = new Users();
    private final HostEventPublisher eventPublisher = new HostEventPublisher();
    private final ServiceRegistry registry = new ServiceRegistry();
    private final HostPluginAccessor pluginAccessor = new HostPluginAccessor();
    private final WebResources webResources = new WebResources(pluginAccessor, contextPath);
    private final List<Plugin> staticPlugins = List.of(new StaticPlugin(
            "com.atlassian.plugins.atlassian-plugins-webresource-rest",
            new PluginInformation(System.getProperty("host.webresourceRestVersion", "5.2.0"))));
    private final List<LoadedPlugin> plugins = new CopyOnWriteArrayList<>();
    private final GenericApplicationContext hostContext = new GenericApplicationContext();
    private final List<PathSpec> jakartaPaths = new CopyOnWriteArrayList<>();
    private final Map<Object, String> hostServiceNames = new IdentityHashMap<>();

    private volatile boolean started;
    private Server server;
    private ServerConnector connector;
    private org.eclipse.jetty.ee8.servlet.ServletContextHandler javaxContext;
    private org.eclipse.jetty.ee10.servlet.ServletContextHandler jakartaContext;

    public void start() throws Exception
    {
        server = new Server();
        connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        String jettyContextPath = contextPath.isEmpty() ? "/" : contextPath;
        javaxContext = new org.eclipse.jetty.ee8.servlet.ServletContextHandler(
                org.eclipse.jetty.ee8.servlet.ServletContextHandler.SESSIONS);
        javaxContext.setContextPath(jettyContextPath);
        jakartaContext = new org.eclipse.jetty.ee10.servlet.ServletContextHandler(
                org.eclipse.jetty.ee10.servlet.ServletContextHandler.SESSIONS);
        jakartaContext.setContextPath(jettyContextPath);
        String webApp = System.getProperty("host.webapp");
        if (webApp != null)
        {
            javaxContext.setResourceBase(webApp);
            jakartaContext.setBaseResourceAsString(webApp);
        }
        server.setHandler(new BasicAuthHandler(users, new HealthCheckHandler(registry, contextPath,
                new IdentityProviderStandIn(contextPath, webResources.downloads(
                        new Handler.Sequence(new JakartaGate(), javaxContext.get()))))));
        server.setRequestLog((request, response) -> log.info("{} {} -> {} ({})", request.getMethod(),
                request.getHttpURI().getPathQuery(), response.getStatus(),
                request.getAttribute(BasicAuthHandler.USER_ATTRIBUTE) == null ? "anonymous"
                        : request.getAttribute(BasicAuthHandler.USER_ATTRIBUTE)));
        server.start();

        addHostService(EventPublisher.class, eventPublisher);
        addHostService(PluginAccessor.class, pluginAccessor);
        // The one abstract method, which takes a URL mode, answers with the context path alone for
        // every mode. SAL's ApplicationProperties.getBaseUrl(UrlMode.ABSOLUTE) gives a full URL
        // with scheme and host.
        addHostService(ApplicationProperties.class, urlMode -> contextPath);
        addHostService(LoginUriProvider.class, new LoginUriProvider() {});
        addHostService(PageBuilderService.class, new PageBuilderService() {});
        PluginSettings globalSettings = new PluginSettings() {};
        addHostService(PluginSettingsFactory.class, () -> globalSettings);
        addHostService(SoyTemplateRenderer.class, new HostSoyTemplateRenderer(webResources));
        addHostService(UserManager.class, new HostUserManager(users));
        HostWebSudo webSudo = new HostWebSudo(users);
        addHostService(WebSudoManager.class, webSudo);
        javaxContext.addServlet(new org.eclipse.jetty.ee8.servlet.ServletHolder("websudo", webSudo), "/websudo");
        addHostService(WebResourceAssemblerFactory.class, webResources);
        addHostService(WebResourceUrlProvider.class, webResources);
        addHostService(DynamicModuleDescriptorFactory.class, new HostDynamicModules());
        addHostService(DarkFeatureManager.class, new HostDarkFeatureManager(users, readOnlyDarkFeatures));
        HostTenancy tenancy = new HostTenancy();
        addHostService(LandlordRequests.class, tenancy);
        addHostService(TenantAccessor.class, tenancy);
        addHostService(LifecycleManager.class, () -> started);
        HostApplicationLinks applicationLinks = new HostApplicationLinks(System.getProperty("host.applinks", ""), users,
                eventPublisher);
        addHostService(ApplicationLinkService.class, applicationLinks);
        addHostService(MutatingApplicationLinkService.class, applicationLinks);
        addHostService(InternalHostApplication.class, HostApplicationLinks.thisApplication(
                System.getProperty("host.applicationName", "Host on port " + connector.getLocalPort()),
                System.getProperty("host.applicationType", "wiki"), URI.create(getBaseUrl())));
        HostWiki wiki = new HostWiki(System.getProperty("host.database.url", "jdbc:h2:mem:wiki-" + UUID.randomUUID()
                + ";DB_CLOSE_DELAY=-1"), System.getProperty("host.database.user", "sa"),
                System.getProperty("host.database.password", ""), this::getBaseUrl);
        addHostService(SessionFactory.class, wiki.sessionFactory());
        addHostService(PlatformTransactionManager.class, wiki.transactionManager());
        addHostService(PageManager.class, wiki);
        addHostService(ContentPermissionManager.class, wiki);
        addHostService(ContentPermissionSetDao.class, wiki);
        addHostService(ConfluenceIndexer.class, wiki);
        addHostService(CacheManager.class, wiki);
        addHostService(UserAccessor.class, wiki);
        addHostService(SettingsManager.class, wiki);
        hostContext.refresh();

        // A plug-in that imports a service of another plug-in waits until that plug-in has exported it.
        List<LoadedPlugin> pending = findPlugins();
        while (!pending.isEmpty())
        {
            List<LoadedPlugin> ready = pending.stream().filter(this::importsAvailable).collect(Collectors.toList());
            // When no pending plug-in has all its imports, every remaining one is enabled anyway,
            // and an import that is still absent is looked up only when its bean is created. The
            // real plug-in framework waits a limited time for an imported service and fails the
            // plug-in if the service never appears.
            for (LoadedPlugin plugin : ready.isEmpty() ? new ArrayList<>(pending) : ready)
            {
                pending.remove(plugin);
                try
                {
                    enable(plugin);
                }
                catch (Exception e)
                {
                    log.error("Plug-in {} could not be enabled", plugin.getKey(), e);
                }
            }
        }
        for (LifecycleAware lifecycleAware : registry.getAll(LifecycleAware.class))
        {
            lifecycleAware.onStart();
        }
        eventPublisher.publish(new PluginFrameworkDelayedEvent());
        started = true;
        log.info("Host started at {} with plug-ins {}", getBaseUrl(), plugins);
    }

    public void stop() throws Exception
    {
        for (LifecycleAware lifecycleAware : registry.getAll(LifecycleAware.class))
        {
            lifecycleAware.onStop();
        }
        for (LoadedPlugin plugin : plugins)
        {
            plugin.getContext().close();
        }
        server.stop();
    }

    public void join() throws InterruptedException
    {
        server.join();
    }

    public String getBaseUrl()
    {
        return configuredBaseUrl != null ? configuredBaseUrl
                : "http://localhost:" + connector.getLocalPort() + contextPath;
    }

    /** A host service, or a service that a plug-in exports, by the type it is known under. */
    public <T> T getService(Class<T> type)
    {
        return registry.get(type);
    }

    public ServiceRegistry getRegistry()
    {
        return registry;
    }

    <T> void addHostService(Class<T> type, T service)
    {
        String name = hostServiceNames.putIfAbsent(service, type.getName());
        if (name == null)
        {
            hostContext.getBeanFactory().registerSingleton(type.getName(), service);
        }
        else
        {
            hostContext.getBeanFactory().registerAlias(name, type.getName());
        }
        registry.register(type, service);
    }

    private List<LoadedPlugin> findPlugins() throws Exception
    {
        List<LoadedPlugin> found = new ArrayList<>();
        ClassLoader hostLoader = Host.class.getClassLoader();
        for (URL descriptor : java.util.Collections.list(hostLoader.getResources("atlassian-plugin.xml")))
        {
            found.add(new LoadedPlugin(descriptor, hostLoader));
        }
        File[] jars = pluginsFolder == null ? null : new File(pluginsFolder).listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null)
        {
            Arrays.sort(jars);
            for (File jar : jars)
            {
                // Each jar gets a plain class loader whose parent is the host's loader. A plug-in
                // therefore sees every host class and none of another jar's classes, with no
                // package import or export checks. The real framework loads such plug-ins as OSGi
                // bundles.
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, hostLoader);
                URL descriptor = loader.findResource("atlassian-plugin.xml");
                if (descriptor != null)
                {
                    found.add(new LoadedPlugin(descriptor, loader));
                }
            }
        }
        return found;
    }

    private void enable(LoadedPlugin plugin) throws Exception
    {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(plugin.getClassLoader());
        registry.makeCurrent();
        try
        {
            GenericApplicationContext context = new GenericApplicationContext(new PluginBeanFactory(), hostContext);
            context.setClassLoader(plugin.getClassLoader());
            AnnotatedBeanDefinitionReader reader = new AnnotatedBeanDefinitionReader(context);
            for (Element component : plugin.modules("component"))
            {
                String key = component.getAttribute("key");
                reader.registerBean(plugin.loadClass(component.getAttribute("class")), key);
                // Components take their collaborators through their constructor, or else through setters.
                ((AbstractBeanDefinition) context.getBeanDefinition(key)).setAutowireMode(
                        AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE);
            }
            for (Element componentImport : plugin.modules("component-import"))
            {
                importService(context, componentImport.getAttribute("key"),
                        plugin.loadClass(componentImport.getAttribute("interface")));
            }
            context.refresh();
            plugin.setContext(context);
            for (Element component : plugin.modules("component"))
            {
                if (Boolean.parseBoolean(component.getAttribute("public"))
                        || plugin.loadClass(component.getAttribute("class")).isAnnotationPresent(ExportAsService.class))
                {
                    export(plugin, context.getBean(component.getAttribute("key")), component);
                }
            }
            for (Element rest : plugin.modules("rest"))
            {
                RestModules.mount(this, plugin, rest);
            }
            for (Element servlet : plugin.modules("servlet"))
            {
                mountServlet(plugin, servlet);
            }
            for (Element filter : plugin.modules("servlet-filter"))
            {
                mountFilter(plugin, filter);
            }
        }
        finally
        {
            ServiceRegistry.clearCurrent();
            thread.setContextClassLoader(previous);
        }
        plugins.add(plugin);
        log.info("Enabled plug-in {} ({}) version {}", plugin.getKey(), plugin.getName(),
                plugin.getPluginInformation().getVersion());
        eventPublisher.publish(new PluginEnabledEvent(plugin));
    }

    private boolean importsAvailable(LoadedPlugin plugin)
    {
        for (Element componentImport : plugin.modules("component-import"))
        {
            try
            {
                Class<?> type = plugin.loadClass(componentImport.getAttribute("interface"));
                if (hostContext.getBeanNamesForType(type).length == 0 && registry.getAll(type).isEmpty())
                {
                    return false;
                }
            }
            catch (ClassNotFoundException e)
            {
                return true;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void importService(GenericApplicationContext context, String key, Class type)
    {
        // Host services come from the parent context; services of other plug-ins from the registry.
        if (hostContext.getBeanNamesForType(type).length == 0)
        {
            context.registerBean(key, type, () -> registry.get(type));
        }
    }

    private void export(LoadedPlugin plugin, Object service, Element component) throws ClassNotFoundException
    {
        List<Class<?>> types = new ArrayList<>();
        for (String type : LoadedPlugin.texts(component, "interface"))
        {
            types.add(plugin.loadClass(type));
        }
        // Only the XML interface elements are read; classes listed on @ExportAsService are
        // ignored. Without interface elements, the service goes under the interfaces its class
        // declares itself, because getInterfaces leaves out those inherited from superclasses.
        // With atlassian-spring-scanner, the annotation's listed classes decide the exported
        // types.
        if (types.isEmpty())
        {
            types.addAll(Arrays.asList(service.getClass().getInterfaces()));
        }
        for (Class<?> type : types)
        {
            registry.register(type, service);
        }
    }

    public Object create(LoadedPlugin plugin, Class<?> type)
    {
        return plugin.getContext().getAutowireCapableBeanFactory().createBean(type);
    }

    /** One holder per module, mapped to each of its url-patterns, so the servlet or filter is initialised once. */
    private void mountServlet(LoadedPlugin plugin, Element module) throws ClassNotFoundException
    {
        Object servlet = create(plugin, plugin.loadClass(module.getAttribute("class")));
        List<String> patterns = new ArrayList<>();
        for (String urlPattern : LoadedPlugin.texts(module, "url-pattern"))
        {
            patterns.add("/plugins/servlet" + urlPattern);
        }
        if (servlet instanceof javax.servlet.Servlet)
        {
            org.eclipse.jetty.ee8.servlet.ServletHolder holder = new org.eclipse.jetty.ee8.servlet.ServletHolder(
                    module.getAttribute("key"), (javax.servlet.Servlet) servlet);
            holder.setInitParameters(initParams(module));
            patterns.forEach(pattern -> addJavaxServlet(holder, pattern));
        }
        else
        {
            org.eclipse.jetty.ee10.servlet.ServletHolder holder = new org.eclipse.jetty.ee10.servlet.ServletHolder(
                    module.getAttribute("key"), (jakarta.servlet.Servlet) servlet);
            holder.setInitParameters(initParams(module));
            patterns.forEach(pattern -> addJakartaServlet(holder, pattern));
        }
    }

    private void mountFilter(LoadedPlugin plugin, Element module) throws ClassNotFoundException
    {
        // The module's location and weight attributes are not read, so filters run in the order
        // they are added, plug-in by plug-in. In the real product these attributes place a filter
        // among the host's own filters and order it against the others.
        Object filter = create(plugin, plugin.loadClass(module.getAttribute("class")));
        List<String> dispatchers = LoadedPlugin.texts(module, "dispatcher");
        if (dispatchers.isEmpty())
        {
            dispatchers.add("REQUEST");
        }
        List<String> patterns = LoadedPlugin.texts(module, "url-pattern");
        if (filter instanceof javax.servlet.Filter)
        {
            org.eclipse.jetty.ee8.servlet.FilterHolder holder =
                    new org.eclipse.jetty.ee8.servlet.FilterHolder((javax.servlet.Filter) filter);
            holder.setName(module.getAttribute("key"));
            holder.setInitParameters(initParams(module));
            EnumSet<javax.servlet.DispatcherType> types = EnumSet.noneOf(javax.servlet.DispatcherType.class);
            dispatchers.forEach(d -> types.add(javax.servlet.DispatcherType.valueOf(d)));
            patterns.forEach(pattern -> javaxContext.addFilter(holder, pattern, types));
        }
        else
        {
            org.eclipse.jetty.ee10.servlet.FilterHolder holder =
                    new org.eclipse.jetty.ee10.servlet.FilterHolder((jakarta.servlet.Filter) filter);
            holder.setName(module.getAttribute("key"));
            holder.setInitParameters(initParams(module));
            EnumSet<jakarta.servlet.DispatcherType> types = EnumSet.noneOf(jakarta.servlet.DispatcherType.class);
            dispatchers.forEach(d -> types.add(jakarta.servlet.DispatcherType.valueOf(d)));
            for (String pattern : patterns)
            {
                jakartaContext.addFilter(holder, pattern, types);
                jakartaPaths.add(new ServletPathSpec(pattern));
            }
        }
    }

    void addJavaxServlet(org.eclipse.jetty.ee8.servlet.ServletHolder holder, String pattern)
    {
        javaxContext.addServlet(holder, pattern);
    }

    void addJakartaServlet(org.eclipse.jetty.ee10.servlet.ServletHolder holder, String pattern)
    {
        jakartaContext.addServlet(holder, pattern);
        jakartaPaths.add(new ServletPathSpec(pattern));
    }

    private static Map<String, String> initParams(Element module)
    {
        Map<String, String> params = new LinkedHashMap<>();
        for (Element param : LoadedPlugin.children(module, "init-param"))
        {
            params.put(LoadedPlugin.text(param, "param-name"), LoadedPlugin.text(param, "param-value"));
        }
        return params;
    }

    /** A plug-in's own bean of a type comes before the host service of that type. */
    private static class PluginBeanFactory extends DefaultListableBeanFactory
    {
        @Override
        protected String determineAutowireCandidate(Map<String, Object> candidates, DependencyDescriptor descriptor)
        {
            String candidate = super.determineAutowireCandidate(candidates, descriptor);
            if (candidate == null)
            {
                List<String> local = candidates.keySet().stream().filter(this::containsBeanDefinition).toList();
                candidate = local.size() == 1 ? local.get(0) : null;
            }
            return candidate;
        }
    }

    /** Hands a request to the jakarta context when one of its servlets or filters is mapped to the path. */
    private class JakartaGate extends Handler.Wrapper
    {
        JakartaGate()
        {
            super(jakartaContext);
        }

        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception
        {
            String path = request.getHttpURI().getDecodedPath();
            if (path == null || !path.startsWith(contextPath))
            {
                return false;
            }
            String inContext = path.substring(contextPath.length());
            for (PathSpec spec : jakartaPaths)
            {
                if (spec.matches(inContext))
                {
                    return super.handle(request, response, callback);
                }
            }
            return false;
        }
    }

    private class HostPluginAccessor implements PluginAccessor
    {
        @Override
        public Collection<Plugin> getEnabledPlugins()
        {
            List<Plugin> enabled = new ArrayList<>(staticPlugins);
            enabled.addAll(plugins);
            return enabled;
        }

        @Override
        public Plugin getPlugin(String key)
        {
            // Only enabled plug-ins and the fixed static entry are found here, so a plug-in that
            // failed to enable gives null. PluginAccessor.getPlugin in the real framework also
            // returns installed plug-ins that are disabled.
            return getEnabledPlugins().stream().filter(p -> p.getKey().equals(key)).findFirst().orElse(null);
        }
    }
}
