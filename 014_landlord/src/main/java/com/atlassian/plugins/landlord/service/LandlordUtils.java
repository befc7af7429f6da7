package com.atlassian.plugins.landlord.service;

import java.io.File;

/**
 * Where the tenant files lie in the studio home, and the form of the tenant ID.
 */
public final class LandlordUtils
{
    private static final String TENANT_ID_FILE = "tenant-id.txt";
    private static final String TENANT_PROPERTIES_FILE = "tenant.properties";

    private LandlordUtils()
    {
    }

    /**
     * @return the file that holds the tenant's base URL, which is its ID
     */
    public static File getTenantIdFile(File studioHome)
    {
        return new File(studioHome, TENANT_ID_FILE);
    }

    /**
     * @return the file that holds the tenant's properties
     */
    public static File getTenantPropertiesFile(File studioHome)
    {
        return new File(studioHome, TENANT_PROPERTIES_FILE);
    }

    /**
     * @return the base URL without its protocol, e.g. "tenant.example.com/wiki" for "https://tenant.example.com/wiki"
     */
    public static String getBaseUrlWithoutProtocol(String baseUrl)
    {
        return baseUrl.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
    }
}
