// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.healthcheck.core;

/**
 * Holds a health check's result as given to the constructor and returns each value unchanged
 * through the HealthStatusExtended getters.
 */
public class DefaultHealthStatus implements HealthStatusExtended
{
    private final boolean healthy;
    private final String description;
    private final long time;
    private final Application application;
    private final Severity severity;
    private final String failureReason;

    public DefaultHealthStatus(boolean healthy, String description, long time, Application application,
                               Severity severity, String failureReason)
    {
        this.healthy = healthy;
        this.description = description;
        this.time = time;
        this.application = application;
        this.severity = severity;
        this.failureReason = failureReason;
    }

    @Override
    public boolean isHealthy()
    {
        return healthy;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getFailureReason()
    {
        return failureReason;
    }

    @Override
    public long getTime()
    {
        return time;
    }

    @Override
    public Application getApplication()
    {
        return application;
    }

    @Override
    public Severity getSeverity()
    {
        return severity;
    }
}
