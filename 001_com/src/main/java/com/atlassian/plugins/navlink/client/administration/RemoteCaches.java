/*
 * Exposes the remote menu-key visibility cache through one accessor; the nested implementation
 * holds the instance given to its constructor and returns that same instance on every call.
 */
package com.atlassian.plugins.navlink.client.administration;

import com.atlassian.plugins.navlink.client.administration.caching.RemoteMenuKeyVisibilityCache;

public interface RemoteCaches
{
    RemoteMenuKeyVisibilityCache menuKeyVisibility();

    class Implementation implements RemoteCaches
    {
        private final RemoteMenuKeyVisibilityCache remoteMenuKeyVisibilityCache;

        public Implementation(final RemoteMenuKeyVisibilityCache remoteMenuKeyVisibilityCache)
        {
            this.remoteMenuKeyVisibilityCache = remoteMenuKeyVisibilityCache;
        }

        @Override
        public RemoteMenuKeyVisibilityCache menuKeyVisibility()
        {
            return remoteMenuKeyVisibilityCache;
        }
    }
}
