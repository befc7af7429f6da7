/*
 * Builds JAX-RS responses for the feature resources, each carrying the cache control from
 * CacheControlFactory.noCache(), with or without a body.
 */
package com.atlassian.plugins.features.rest;

import jakarta.ws.rs.core.Response;

public class DefaultResponse {

    public static Response respondWith(Response.Status status) {

        return Response.status(status).cacheControl(CacheControlFactory.noCache()).build();
    }

    public static Response respondWith(Response.Status status, Object entity) {
        return Response
                .status(status)
                .entity(entity)
                .cacheControl(CacheControlFactory.noCache())
                .build();
    }

    /**
     * Takes a raw numeric code, so statuses without a Response.Status constant can be returned.
     */
    public static Response respondWith(int status) {
        return Response.status(status).cacheControl(CacheControlFactory.noCache()).build();
    }
}
