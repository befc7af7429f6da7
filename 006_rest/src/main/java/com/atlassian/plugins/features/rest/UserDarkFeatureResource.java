package com.atlassian.plugins.features.rest;

import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.atlassian.sal.api.features.DarkFeatureManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;

/**
 * Per-user counterpart of the site resource. There is no manage-permission check, only the
 * class-level LicensedOnly annotation.
 */
@LicensedOnly
@Path("/user")
@Produces(MediaType.APPLICATION_JSON)
@Singleton
public class UserDarkFeatureResource {

    private final DarkFeatureManager darkFeaturesManager;

    @Inject
    public UserDarkFeatureResource(DarkFeatureManager darkFeaturesManager) {
        this.darkFeaturesManager = darkFeaturesManager;
    }

    /**
     * Enables the features for the current user.
     *
     * <p>
     * Example:
     * <pre>
     *   PUT /user?featureKey=&lt;featureKey&gt;
     * </pre>
     *
     * @param featureKeys the keys of the features to enable
     * @return {@link Response.Status#CREATED} if the features were enabled successfully,
     *     {@link Response.Status#BAD_REQUEST} if any feature key is invalid
     */
    @PUT
    public Response enableFeaturesForCurrentUser(
            @QueryParam(SiteDarkFeatureResource.FEATURE_KEY_QUERY_PARAM) final List<String> featureKeys) {
        // Every key is validated before any change, so one invalid key leaves all features as they
        // were. An empty list enables nothing and still answers CREATED.
        if (featureKeys.stream().anyMatch(FeatureKeyValidation.INVALID_FEATURE_KEY)) {
            return DefaultResponse.respondWith(Response.Status.BAD_REQUEST);
        }
        for (final String featureKey : featureKeys) {
            darkFeaturesManager.enableFeatureForCurrentUser(featureKey);
        }
        return DefaultResponse.respondWith(Response.Status.CREATED);
    }

    /**
     * Disables the features for the current user.
     *
     * <p>
     * Example:
     * <pre>
     *   DELETE /user?featureKey=&lt;featureKey&gt;
     * </pre>
     *
     * @return {@link Response.Status#NO_CONTENT} if the features were disabled successfully,
     *     {@link Response.Status#BAD_REQUEST} if any feature key is invalid
     */
    @DELETE
    public Response disableFeaturesForCurrentUser(
            @QueryParam(SiteDarkFeatureResource.FEATURE_KEY_QUERY_PARAM) final List<String> featureKeys) {
        // Same rule as enabling: one invalid key rejects the whole request before any feature is
        // disabled. An empty list answers NO_CONTENT.
        if (featureKeys.stream().anyMatch(FeatureKeyValidation.INVALID_FEATURE_KEY)) {
            return DefaultResponse.respondWith(Response.Status.BAD_REQUEST);
        }
        for (final String featureKey : featureKeys) {
            darkFeaturesManager.disableFeatureForCurrentUser(featureKey);
        }
        return DefaultResponse.respondWith(Response.Status.NO_CONTENT);
    }

    /**
     * Checks if the feature is enabled for the current user, or gets all features that are enabled for the current user.
     *
     * <p>
     * Example:
     * <pre>
     *   GET /user?featureKey=&lt;featureKey&gt;
     * </pre>
     *
     * @return {@link Response.Status#OK} with the enabled feature keys if no key is given; otherwise
     * {@link Response.Status#OK} if the feature is enabled, {@link Response.Status#NOT_FOUND} if it is not
     */
    @GET
    public Response getFeatureEnabledForCurrentUser(
            @QueryParam(SiteDarkFeatureResource.FEATURE_KEY_QUERY_PARAM) final String featureKey) {
        // Null means no featureKey parameter was sent, which lists the current user's enabled
        // features instead.
        if (featureKey == null) {
            return getFeaturesEnabledForCurrentUser();
        }
        return isFeatureEnabledForCurrentUser(featureKey);
    }

    private Response isFeatureEnabledForCurrentUser(final String featureKey) {
        // An empty Optional is treated as disabled and gives NOT_FOUND. The key is not validated
        // on this path.
        final Response.Status status = darkFeaturesManager
                        .isEnabledForCurrentUser(featureKey)
                        .orElse(false) ? Response.Status.OK : Response.Status.NOT_FOUND;
        return DefaultResponse.respondWith(status);
    }

    private Response getFeaturesEnabledForCurrentUser() {
        final Set<String> featureKeys =
                darkFeaturesManager.getFeaturesEnabledForCurrentUser().getFeatureKeySet();
        return DefaultResponse.respondWith(Response.Status.OK, featureKeys);
    }
}
