// Stand-in for the host product's plug-in: one atlassian-plugin.xml, its class loader, its modules and its Spring context.
package com.atlassian.plugins.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.elements.ResourceDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoadedPlugin implements Plugin
{
    private final Element root;
    private final File location;
    private final ClassLoader classLoader;
    private final List<Element> dynamicModules = new CopyOnWriteArrayList<>();
    private GenericApplicationContext context;

    LoadedPlugin(URL descriptor, ClassLoader classLoader) throws Exception
    {
        try (InputStream in = descriptor.openStream())
        {
            this.root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        this.location = locationOf(descriptor);
        this.classLoader = classLoader;
    }

    @Override
    public String getKey()
    {
        return root.getAttribute("key");
    }

    public String getName()
    {
        return root.getAttribute("name");
    }

    @Override
    public PluginInformation getPluginInformation()
    {
        Element info = child(root, "plugin-info");
        // Only the version is taken from plugin-info here; the other details that the host's
        // plug-in information carries, such as vendor and description, are left out.
        return new PluginInformation(info == null ? null : text(info, "version"));
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    public GenericApplicationContext getContext()
    {
        return context;
    }

    void setContext(GenericApplicationContext context)
    {
        this.context = context;
    }

    @Override
    public List<ResourceDescriptor> getResourceDescriptors()
    {
        List<ResourceDescriptor> descriptors = new ArrayList<>();
        for (Element resource : children(root, "resource"))
        {
            Map<String, String> params = new LinkedHashMap<>();
            for (Element param : children(resource, "param"))
            {
                params.put(param.getAttribute("name"), param.getAttribute("value"));
            }
            descriptors.add(new ResourceDescriptor(resource.getAttribute("type"), resource.getAttribute("name"),
                    resource.getAttribute("location"), params));
        }
        return descriptors;
    }

    @Override
    public InputStream getResourceAsStream(String name)
    {
        // Looks only in the plug-in's own folder or jar via getResource, unlike Atlassian
        // plug-ins, which resolve resources through the plug-in class loader, so files of
        // libraries on that loader are not found here.
        URL resource = getResource(name);
        try
        {
            return resource == null ? null : resource.openStream();
        }
        catch (IOException e)
        {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Adds modules at run time, as if the descriptor declared them. */
    void addDynamicModules(List<Element> modules)
    {
        dynamicModules.addAll(modules);
    }

    void removeDynamicModules(List<Element> modules)
    {
        dynamicModules.removeAll(modules);
    }

    /** A file of this plug-in (its folder or jar only), by its path in the plug-in, or null. */
    public URL getResource(String path)
    {
        String name = path.startsWith("/") ? path.substring(1) : path;
        try
        {
            if (location.isDirectory())
            {
                File file = new File(location, name);
                return file.isFile() ? file.toURI().toURL() : null;
            }
            try (JarFile jar = new JarFile(location))
            {
                return jar.getEntry(name) == null ? null : new URL("jar:" + location.toURI().toURL() + "!/" + name);
            }
        }
        catch (IOException e)
        {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The module elements of the given type, e.g. "component" or "rest", in descriptor order. */
    public List<Element> modules(String type)
    {
        List<Element> modules = children(root, type);
        dynamicModules.stream().filter(module -> module.getNodeName().equals(type)).forEach(modules::add);
        return modules;
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException
    {
        return Class.forName(name, false, classLoader);
    }

    /** The classes of this plug-in (its folder or jar only) in the given package and below. */
    public List<Class<?>> classesIn(String packageName) throws IOException, ClassNotFoundException
    {
        String prefix = packageName.replace('.', '/') + "/";
        List<String> names = new ArrayList<>();
        if (location.isDirectory())
        {
            Path base = location.toPath();
            try (Stream<Path> files = Files.walk(base))
            {
                files.map(p -> base.relativize(p).toString().replace(File.separatorChar, '/')).forEach(names::add);
            }
        }
        else
        {
            try (JarFile jar = new JarFile(location))
            {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); )
                {
                    names.add(entries.nextElement().getName());
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names)
        {
            if (name.startsWith(prefix) && name.endsWith(".class") && !name.contains("$"))
            {
                classes.add(loadClass(name.substring(0, name.length() - 6).replace('/', '.')));
            }
        }
        return classes;
    }

    static Element child(Element parent, String name)
    {
        List<Element> all = children(parent, name);
        return all.isEmpty() ? null : all.get(0);
    }

    static List<Element> children(Element parent, String name)
    {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(name))
            {
                result.add((Element) node);
            }
        }
        return result;
    }

    static String text(Element parent, String name)
    {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }

    static List<String> texts(Element parent, String name)
    {
        List<String> result = new ArrayList<>();
        for (Element element : children(parent, name))
        {
            result.add(element.getTextContent().trim());
        }
        return result;
    }

    private static File locationOf(URL descriptor) throws Exception
    {
        String url = descriptor.toString();
        if (url.startsWith("jar:"))
        {
            return new File(new URL(url.substring(4, url.indexOf("!/"))).toURI());
        }
        return new File(descriptor.toURI()).getParentFile();
    }

    @Override
    public String toString()
    {
        return getKey();
    }
}
