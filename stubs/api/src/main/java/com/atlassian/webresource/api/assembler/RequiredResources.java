// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.webresource.api.assembler;

public interface RequiredResources
{
    /** Requires the web-resource module ("plugin-key:module-key") and the modules it depends on. */
    RequiredResources requireWebResource(String moduleCompleteKey);
}
