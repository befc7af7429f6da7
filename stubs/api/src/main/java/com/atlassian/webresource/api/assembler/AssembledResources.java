// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.webresource.api.assembler;

public interface AssembledResources
{
    /** What was required and not yet drained; afterwards it counts as written. */
    WebResourceSet drainIncludedResources();
}
