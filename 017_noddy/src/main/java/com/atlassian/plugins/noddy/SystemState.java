package com.atlassian.plugins.noddy;

/**
 * This models all the states the system can be in to be a bit more strict around how the system behaves.
 */
public enum SystemState
{
    /**
     * The system is just about to start up
     */
    STARTING,
    /**
     * The system is ready to accept tenant requests but there are no tenants yet
     */
    WARM,
    /**
     * The system is warmed up and hosting tenants
     */
    TENANTED;
}
