/*
 * At application start, picks one of three auxiliary plugin XML descriptors based on the installed
 * web-resource REST plugin's version, and loads its modules dynamically for this plugin. The
 * registration handle is kept so that onStop can unregister those modules. onStop therefore relies
 * on onStart having run first.
 */
package com.atlassian.plugins.jstestrunner.plugin.dynamic;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.util.VersionStringComparator;
import com.atlassian.pocketknife.api.lifecycle.modules.DynamicModuleDescriptorFactory;
import com.atlassian.pocketknife.api.lifecycle.modules.LoaderConfiguration;
import com.atlassian.pocketknife.api.lifecycle.modules.ModuleRegistrationHandle;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DynamicModules implements LifecycleAware
{
    /**
     * The version of this plugin decides which patch descriptor applies.
     */
    private final static String WEBRESOURCE_REST_PLUGIN_KEY = "com.atlassian.plugins.atlassian-plugins-webresource-rest";
    private final static String THIS_PLUGIN_KEY = "com.atlassian.plugins.jstestrunner.plugin";
    /**
     * Paths of the alternative descriptor files; each run of onStart adds exactly one of them.
     */
    private final static String WRM_PATCH_V1_PATH = "/dynamic/wrm-require-handler-patch-v1.xml";
    private final static String WRM_PATCH_V2_PATH = "/dynamic/wrm-require-handler-patch-v2.xml";
    private final static String WRM_PATCH_V3_PATH = "/dynamic/wrm-require-handler-patch-v3.xml";

    private PluginAccessor pluginAccessor;
    private DynamicModuleDescriptorFactory dynamicModuleDescriptorFactory;
    private ModuleRegistrationHandle registrationHandle;

    @Inject
    public DynamicModules (PluginAccessor pluginAccessor, DynamicModuleDescriptorFactory dynamicModuleDescriptorFactory) {
        this.pluginAccessor = pluginAccessor;
        this.dynamicModuleDescriptorFactory = dynamicModuleDescriptorFactory;
    }

    public void onStart()
    {
        Plugin webResourceRestPlugin = pluginAccessor.getPlugin(WEBRESOURCE_REST_PLUGIN_KEY);
        String wrmVersion = webResourceRestPlugin.getPluginInformation().getVersion();
        Plugin thisPlugin = pluginAccessor.getPlugin(THIS_PLUGIN_KEY);

        LoaderConfiguration config = new LoaderConfiguration(thisPlugin);
        VersionStringComparator verComparator = new VersionStringComparator();

        // Version ranges: 5.0.0 and above gets v3. Below 3.7.1, or from 4.0.0 up to but excluding
        // 4.1.1, gets v1. Everything else, meaning 3.7.1 to below 4.0.0 and 4.1.1 to below 5.0.0,
        // gets v2. For example, "4.0.5" gives v1, while "3.8.0" and "4.1.1" give v2.
        if (verComparator.compare(wrmVersion, "5.0.0") >= 0) {
            config.addPathsToAuxAtlassianPluginXMLs(WRM_PATCH_V3_PATH);
        } else if (verComparator.compare(wrmVersion, "4.1.1") < 0
            && (verComparator.compare(wrmVersion, "3.7.1") < 0 || verComparator.compare(wrmVersion,"4.0.0") >= 0)) {
            config.addPathsToAuxAtlassianPluginXMLs(WRM_PATCH_V1_PATH);
        } else {
            config.addPathsToAuxAtlassianPluginXMLs(WRM_PATCH_V2_PATH);
        }

        // Stored so that onStop undoes exactly this registration.
        registrationHandle = dynamicModuleDescriptorFactory.loadModules(config);
    }

    public void onStop()
    {
        registrationHandle.unregister();
    }
}
