package com.atlassian.plugins.landlord.spi;

import com.atlassian.annotations.ExperimentalSpi;

import java.util.List;
import java.util.Map;

/**
 * API for the Landlord. Landlord requests are requests that come in based on a remote tenant/landlord configuration,
 * which the Landlord will validate that the request originates from a known Landlord and that is can co-host the
 * tenant.
 */
@ExperimentalSpi
public interface LandlordRequests {

    /**
     * Accepts the specified tenant ID if configuration requirements for it to be cohosted have been met.
     * @param tenantId the ID of the tenant being accepted for hosting
     * @throws LandlordRequestException thrown if requirements for co-hosting this tenant have not been met
     */
    void acceptTenant(String tenantId) throws LandlordRequestException;

    /**
     * Accepts the specified tenant ID if configuration requirements for it to be cohosted have been met. Additional
     * extension properties may be passed by which the tenant's configuration can be augmented.
     * @param tenantId the ID of the tenant being accepted for hosting
     * @param extensionProperties additional extension properties
     * @throws LandlordRequestException thrown if requirements for co-hosting this tenant have not been met
     */
    void acceptTenant(String tenantId, Map<String, String> extensionProperties) throws LandlordRequestException;

    /**
     * Removes the specified tenant from the list of tenants known to be hosted.
     * @param tenantId the ID of the tenant being removed
     * @throws LandlordRequestException thrown if unable to remove the specified tenant
     */
    void removeTenant(String tenantId) throws LandlordRequestException;

    /**
     * Obtains the list of tenants currently known to be hosted on the Landlord.
     * @return the list of tenants currently known to be hosted on the Landlord.
     */
    List<String> getTenants();
}
