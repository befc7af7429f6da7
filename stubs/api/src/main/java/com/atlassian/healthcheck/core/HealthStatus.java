// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.healthcheck.core;

public interface HealthStatus
{
    boolean isHealthy();

    String getDescription();

    String getFailureReason();

    long getTime();

    Application getApplication();
}
