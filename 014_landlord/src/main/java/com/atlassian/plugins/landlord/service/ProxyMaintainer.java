/*
 * Adds the local host's fully qualified name to the http.nonProxyHosts system property so Java
 * HTTP connections to this host bypass the proxy. Nothing is changed when the property is unset or
 * blank, and a name already present is not added again.
 */
package com.atlassian.plugins.landlord.service;

import com.atlassian.net.NetworkUtils;

import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;

public class ProxyMaintainer
{
    private static final String KEY = "http.nonProxyHosts";

    public static void setupProxy()
    {
        String existingNonProxyHostsProperty = System.getProperty(KEY);
        if (StringUtils.isNotBlank(existingNonProxyHostsProperty))
        {
            try
            {
                final String fullyQualifiedHostName = NetworkUtils.getLocalHostName();
                // An UnknownHostException from the host lookup is rethrown unchecked.
                ensurePropertyContainsFqdn(existingNonProxyHostsProperty, fullyQualifiedHostName);
            }
            catch (UnknownHostException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    private static void ensurePropertyContainsFqdn(final String existingNonProxyHostsProperty,
                                                   final String fullyQualifiedHostName)
    {
        // A substring check: "localhost" with host "h1.local" becomes "localhost|h1.local", and a
        // second call leaves it unchanged.
        if (!existingNonProxyHostsProperty.contains(fullyQualifiedHostName))
        {
            System.setProperty(KEY, existingNonProxyHostsProperty + "|" + fullyQualifiedHostName);
        }
    }
}
