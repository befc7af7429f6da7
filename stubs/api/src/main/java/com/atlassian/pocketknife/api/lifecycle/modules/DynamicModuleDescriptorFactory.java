// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.pocketknife.api.lifecycle.modules;

public interface DynamicModuleDescriptorFactory
{
    /** Adds the modules that the configuration's descriptor files declare to its plug-in. */
    ModuleRegistrationHandle loadModules(LoaderConfiguration loaderConfiguration);
}
