// Stand-in for the host product's dynamic module loading: modules that a plug-in declares in descriptor files of its
// own are added to it at run time, and removed again by the handle.
package com.atlassian.plugins.host;

import com.atlassian.pocketknife.api.lifecycle.modules.DynamicModuleDescriptorFactory;
import com.atlassian.pocketknife.api.lifecycle.modules.LoaderConfiguration;
import com.atlassian.pocketknife.api.lifecycle.modules.ModuleRegistrationHandle;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HostDynamicModules implements DynamicModuleDescriptorFactory
{
    private static final Logger log = LoggerFactory.getLogger(HostDynamicModules.class);

    @Override
    public ModuleRegistrationHandle loadModules(LoaderConfiguration loaderConfiguration)
    {
        LoadedPlugin plugin = (LoadedPlugin) loaderConfiguration.getPlugin();
        List<Element> modules = new ArrayList<>();
        for (String path : loaderConfiguration.getPathsToAuxAtlassianPluginXMLs())
        {
            URL descriptor = plugin.getResource(path);
            if (descriptor == null)
            {
                throw new IllegalArgumentException("No " + path + " in " + plugin.getKey());
            }
            try (InputStream in = descriptor.openStream())
            {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getDocumentElement().getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++)
                {
                    Node node = nodes.item(i);
                    if (node instanceof Element)
                    {
                        modules.add((Element) node);
                    }
                }
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Cannot read " + path + " of " + plugin.getKey(), e);
            }
        }
        plugin.addDynamicModules(modules);
        log.info("Added modules {} to {}", keys(modules), plugin.getKey());
        return () -> {
            plugin.removeDynamicModules(modules);
            log.info("Removed modules {} from {}", keys(modules), plugin.getKey());
        };
    }

    private static List<String> keys(List<Element> modules)
    {
        List<String> keys = new ArrayList<>();
        modules.forEach(module -> keys.add(module.getNodeName() + " " + module.getAttribute("key")));
        return keys;
    }
}
