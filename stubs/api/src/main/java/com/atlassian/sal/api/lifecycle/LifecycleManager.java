// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleManager
{
    /** Whether the application has been set up and may serve requests. */
    boolean isApplicationSetUp();
}
