// Stand-in for the host product's tenancy: the landlord SPI over a single in-memory list of hosted tenants.
package com.atlassian.plugins.host;

import com.atlassian.plugins.landlord.spi.LandlordRequestException;
import com.atlassian.plugins.landlord.spi.LandlordRequests;
import com.atlassian.tenancy.api.Tenant;
import com.atlassian.tenancy.api.TenantAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostTenancy implements LandlordRequests, TenantAccessor
{
    private static final Logger log = LoggerFactory.getLogger(HostTenancy.class);

    private final List<String> tenants = new ArrayList<>();

    @Override
    public void acceptTenant(String tenantId) throws LandlordRequestException
    {
        acceptTenant(tenantId, Map.of());
    }

    @Override
    public synchronized void acceptTenant(String tenantId, Map<String, String> extensionProperties)
            throws LandlordRequestException
    {
        if (tenants.contains(tenantId))
        {
            throw new LandlordRequestException("Tenant " + tenantId + " is already hosted");
        }
        tenants.add(tenantId);
        log.info("Accepted tenant {} with properties {}", tenantId, extensionProperties);
    }

    @Override
    public synchronized void removeTenant(String tenantId) throws LandlordRequestException
    {
        if (!tenants.remove(tenantId))
        {
            throw new LandlordRequestException("Tenant " + tenantId + " is not hosted");
        }
    }

    @Override
    public synchronized List<String> getTenants()
    {
        return new ArrayList<>(tenants);
    }

    @Override
    public Iterable<Tenant> getAvailableTenants()
    {
        List<Tenant> available = new ArrayList<>();
        for (String tenantId : getTenants())
        {
            available.add(new Tenant()
            {
                @Override
                public String toString()
                {
                    return tenantId;
                }
            });
        }
        return available;
    }
}
