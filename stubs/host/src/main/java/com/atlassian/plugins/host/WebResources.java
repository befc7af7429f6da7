// Stand-in for the host product's web-resource system: the web-resource modules of the loaded plug-ins, the
// assembler that writes the tags of the resources a page requires, and their download URLs, which the host serves
// at <context path>/download/resources/<plugin key>:<module key>/<resource name>.
package com.atlassian.plugins.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.atlassian.webresource.api.assembler.AssembledResources;
import com.atlassian.webresource.api.assembler.RequiredData;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import com.atlassian.webresource.api.assembler.WebResourceAssemblerBuilder;
import com.atlassian.webresource.api.assembler.WebResourceAssemblerFactory;
import com.atlassian.webresource.api.assembler.WebResourceSet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.w3c.dom.Element;

public class WebResources implements WebResourceAssemblerFactory, WebResourceUrlProvider
{
    private static final String DOWNLOAD = "/download/resources/";

    private final PluginAccessor pluginAccessor;
    private final String contextPath;

    public WebResources(PluginAccessor pluginAccessor, String contextPath)
    {
        this.pluginAccessor = pluginAccessor;
        this.contextPath = contextPath;
    }

    /** The web-resource module with the complete key "plugin-key:module-key", or null. */
    public Element module(String completeKey)
    {
        LoadedPlugin plugin = plugin(completeKey);
        if (plugin != null)
        {
            for (Element module : plugin.modules("web-resource"))
            {
                if (module.getAttribute("key").equals(completeKey.substring(completeKey.indexOf(':') + 1)))
                {
                    return module;
                }
            }
        }
        return null;
    }

    /** The resources of that type of the module and of the modules it depends on, dependencies first. */
    public List<URL> resources(String completeKey, String type)
    {
        List<URL> urls = new ArrayList<>();
        for (String key : withDependencies(completeKey))
        {
            for (Element resource : LoadedPlugin.children(module(key), "resource"))
            {
                if (resource.getAttribute("type").equals(type))
                {
                    urls.add(location(key, resource));
                }
            }
        }
        return urls;
    }

    /** The module's complete key after the keys of the modules it depends on, transitively. */
    public Set<String> withDependencies(String completeKey)
    {
        Set<String> keys = new LinkedHashSet<>();
        addWithDependencies(completeKey, keys);
        return keys;
    }

    private void addWithDependencies(String completeKey, Set<String> keys)
    {
        Element module = module(completeKey);
        if (module == null)
        {
            throw new IllegalArgumentException("No web-resource module " + completeKey);
        }
        if (keys.contains(completeKey))
        {
            return;
        }
        for (Element dependency : LoadedPlugin.children(module, "dependency"))
        {
            addWithDependencies(dependency.getTextContent().trim(), keys);
        }
        keys.add(completeKey);
    }

    private URL location(String completeKey, Element resource)
    {
        URL url = plugin(completeKey).getResource(resource.getAttribute("location"));
        if (url == null)
        {
            throw new IllegalStateException("No resource " + resource.getAttribute("location") + " in " + completeKey);
        }
        return url;
    }

    private LoadedPlugin plugin(String completeKey)
    {
        int colon = completeKey.indexOf(':');
        Plugin plugin = colon < 0 ? null : pluginAccessor.getPlugin(completeKey.substring(0, colon));
        return plugin instanceof LoadedPlugin ? (LoadedPlugin) plugin : null;
    }

    @Override
    public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode)
    {
        // The urlMode argument is ignored in this stub, so the URL always starts with the context
        // path and carries no scheme or host, even for UrlMode.ABSOLUTE, unlike the real provider,
        // which gives a full URL that starts with the base URL in that mode.
        return contextPath + DOWNLOAD + moduleCompleteKey + "/" + resourceName;
    }

    @Override
    public WebResourceAssemblerBuilder create()
    {
        return Assembler::new;
    }

    /** What one page requires, in the order required; what was drained is not handed out again. */
    private class Assembler implements WebResourceAssembler, RequiredResources, RequiredData, AssembledResources
    {
        private final Set<String> required = new LinkedHashSet<>();
        private final Set<String> drained = new LinkedHashSet<>();
        private final Map<String, String> data = new LinkedHashMap<>();

        @Override
        public RequiredResources resources()
        {
            return this;
        }

        @Override
        public RequiredData data()
        {
            return this;
        }

        @Override
        public AssembledResources assembled()
        {
            return this;
        }

        @Override
        public RequiredResources requireWebResource(String moduleCompleteKey)
        {
            required.addAll(withDependencies(moduleCompleteKey));
            return this;
        }

        @Override
        public RequiredData requireData(String key, String content)
        {
            data.put(key, content);
            return this;
        }

        @Override
        public WebResourceSet drainIncludedResources()
        {
            List<String> keys = new ArrayList<>(required);
            keys.removeAll(drained);
            drained.addAll(keys);
            Map<String, String> drainedData = new LinkedHashMap<>(data);
            data.clear();
            return (writer, urlMode) -> {
                try
                {
                    for (Map.Entry<String, String> datum : drainedData.entrySet())
                    {
                        writer.write("<script>window.WRM_DATA = window.WRM_DATA || {}; WRM_DATA["
                                + json(datum.getKey()) + "] = " + json(datum.getValue()) + ";</script>\n");
                    }
                    for (String key : keys)
                    {
                        for (Element resource : LoadedPlugin.children(module(key), "resource"))
                        {
                            String url = getStaticPluginResourceUrl(key, resource.getAttribute("name"), urlMode);
                            if (resource.getAttribute("name").endsWith(".js"))
                            {
                                writer.write("<script src=\"" + url + "\"></script>\n");
                            }
                            else if (resource.getAttribute("name").endsWith(".css"))
                            {
                                writer.write("<link rel=\"stylesheet\" href=\"" + url + "\">\n");
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    throw new UncheckedIOException(e);
                }
            };
        }

        private String json(String value) throws IOException
        {
            return new ObjectMapper().writeValueAsString(value).replace("</", "<\\/");
        }
    }

    /** Serves the download resources of web-resource modules. */
    public Handler downloads(Handler handler)
    {
        return new Handler.Wrapper(handler)
        {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception
            {
                String path = request.getHttpURI().getDecodedPath();
                if (path == null || !path.startsWith(contextPath + DOWNLOAD))
                {
                    return super.handle(request, response, callback);
                }
                String rest = path.substring(contextPath.length() + DOWNLOAD.length());
                int slash = rest.indexOf('/');
                Element module = slash < 0 ? null : module(rest.substring(0, slash));
                for (Element resource : module == null ? List.<Element>of() : LoadedPlugin.children(module, "resource"))
                {
                    if (resource.getAttribute("type").equals("download")
                            && resource.getAttribute("name").equals(rest.substring(slash + 1)))
                    {
                        try (InputStream in = location(rest.substring(0, slash), resource).openStream())
                        {
                            response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType(rest));
                            response.write(true, ByteBuffer.wrap(in.readAllBytes()), callback);
                        }
                        return true;
                    }
                }
                Response.writeError(request, response, callback, 404);
                return true;
            }
        };
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".js"))
        {
            return "application/javascript;charset=UTF-8";
        }
        if (name.endsWith(".css"))
        {
            return "text/css;charset=UTF-8";
        }
        return name.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream";
    }
}
