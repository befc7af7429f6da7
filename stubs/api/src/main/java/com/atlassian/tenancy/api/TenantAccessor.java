// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.tenancy.api;

public interface TenantAccessor
{
    /** The tenants that the host serves; none while it is untenanted. */
    Iterable<Tenant> getAvailableTenants();
}
