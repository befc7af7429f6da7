package com.atlassian.plugins.features.rest;

import jakarta.ws.rs.core.CacheControl;

/**
 * Cache controls for the dark feature responses, which change whenever a feature is switched.
 */
public class CacheControlFactory {

    public static CacheControl noCache() {
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
        return cacheControl;
    }
}
