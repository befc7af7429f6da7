// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.healthcheck.core;

public interface HealthStatusExtended extends HealthStatus
{
    Severity getSeverity();

    enum Severity
    {
        UNDEFINED, MINOR
    }
}
