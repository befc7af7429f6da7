// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.pocketknife.api.lifecycle.modules;

public interface ModuleRegistrationHandle
{
    /** Removes the modules that were loaded. */
    void unregister();
}
