package com.atlassian.plugins.landlord.service;

/**
 * The landlord's view of the host's tenant: which tenant it hosts, and loading the tenant from the studio home.
 */
public interface LandlordService
{
    /**
     * @return the ID of the hosted tenant, or null when the host has none
     */
    String getTenantID();

    /**
     * Loads the tenant from the studio home and asks the host to accept it, asynchronously.
     */
    void loadTenant();

    /**
     * Loads the tenant from the studio home and asks the host to accept it.
     *
     * @param asynchronous whether the host is asked on another thread
     * @throws com.atlassian.plugins.landlord.exception.TenantStateException if the host already has a tenant
     */
    void loadTenant(boolean asynchronous);
}
