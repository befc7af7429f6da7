// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /** The fully qualified name of this machine. */
    public static String getLocalHostName() throws UnknownHostException
    {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }
}
