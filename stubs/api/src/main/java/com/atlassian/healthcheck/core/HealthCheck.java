// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.healthcheck.core;

/** A check that the host runs when asked for the health of the application. */
public interface HealthCheck
{
    HealthStatus check();
}
