package com.atlassian.plugins.features.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;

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
 * Site-wide feature switches. Writes require admin rights and web sudo, while the GET is marked
 * for unrestricted access.
 */
@Path("/site")
@Produces(MediaType.APPLICATION_JSON)
@Singleton
public class SiteDarkFeatureResource {

    /**
     * Public so the per-user resource binds the same query parameter name.
     */
    public static final String FEATURE_KEY_QUERY_PARAM = "featureKey";

    private final DarkFeatureManager darkFeaturesManager;

    @Inject
    public SiteDarkFeatureResource(DarkFeatureManager darkFeaturesManager) {
        this.darkFeaturesManager = darkFeaturesManager;
    }

    /**
     * Enables the features for all users on the server.
     *
     * <p>
     * Example:
     * <pre>
     *   PUT /site?featureKey=&lt;featureKey&gt;
     * </pre>
     *
     * @param featureKeys the keys of the features to enable
     * @return {@link Response.Status#CREATED} if the features were enabled successfully,
     *     {@link Response.Status#FORBIDDEN} if features cannot be managed for all users,
     *     {@link Response.Status#BAD_REQUEST} if any feature key is invalid
     */
    @PUT
    @WebSudoRequired
    @AdminOnly
    public Response enableFeaturesForAllUsers(@QueryParam(FEATURE_KEY_QUERY_PARAM) final List<String> featureKeys) {
        // Checked before key validation, so a caller who may not manage site features gets
        // FORBIDDEN even when the keys are invalid.
        if (!darkFeaturesManager.canManageFeaturesForAllUsers()) {
            return DefaultResponse.respondWith(Response.Status.FORBIDDEN);
        }
        // Every key is validated before any is enabled, so one bad key leaves all features
        // unchanged. With no featureKey parameter the list is empty, nothing is enabled, and the
        // call still answers CREATED.
        if (featureKeys.stream().anyMatch(FeatureKeyValidation.INVALID_FEATURE_KEY)) {
            return DefaultResponse.respondWith(Response.Status.BAD_REQUEST);
        }
        for (final String featureKey : featureKeys) {
            darkFeaturesManager.enableFeatureForAllUsers(featureKey);
        }
        return DefaultResponse.respondWith(Response.Status.CREATED);
    }

    /**
     * Disables the features for all users on the server.
     *
     * <p>
     * Example:
     * <pre>
     *   DELETE /site?featureKey=&lt;featureKey&gt;
     * </pre>
     *
     * @return {@link Response.Status#NO_CONTENT} if the features were disabled successfully,
     *     {@link Response.Status#FORBIDDEN} if features cannot be managed for all users,
     *     {@link Response.Status#BAD_REQUEST} if any feature key is invalid
     */
    @DELETE
    @WebSudoRequired
    @AdminOnly
    public Response disableFeatureForAllUsers(@QueryParam(FEATURE_KEY_QUERY_PARAM) final List<String> featureKeys) {
        // Same order as enabling: first the permission check, then validation of every key, then
        // the changes. An empty list answers NO_CONTENT.
        if (!darkFeaturesManager.canManageFeaturesForAllUsers()) {
            return DefaultResponse.respondWith(Response.Status.FORBIDDEN);
        }
        if (featureKeys.stream().anyMatch(FeatureKeyValidation.INVALID_FEATURE_KEY)) {
            return DefaultResponse.respondWith(Response.Status.BAD_REQUEST);
        }
        for (final String featureKey : featureKeys) {
            darkFeaturesManager.disableFeatureForAllUsers(featureKey);
        }
        return DefaultResponse.respondWith(Response.Status.NO_CONTENT);
    }

    /**
     * Checks if the feature is enabled for all users, or gets all features that are enabled for all users.
     *
     * <p>
     * Example:
     * <pre>
     *   GET /site?featureKey=&lt;featureKey&gt;
     * </pre>
     *
     * @return {@link Response.Status#OK} with the enabled feature keys if no key is given; otherwise
     * {@link Response.Status#OK} if the feature is enabled, {@link Response.Status#NOT_FOUND} if it is not
     */
    @GET
    @UnrestrictedAccess
    public Response getFeatureEnabledForAllUsers(@QueryParam(FEATURE_KEY_QUERY_PARAM) final String featureKey) {
        // Null means the parameter was absent. In that case all site-enabled features are listed
        // instead of one being checked.
        if (featureKey == null) {
            return getFeaturesEnabledForAllUsers();
        }
        return isFeatureEnabledForAllUsers(featureKey);
    }

    private Response isFeatureEnabledForAllUsers(final String featureKey) {
        // An empty Optional counts as not enabled and answers NOT_FOUND. The key is not validated
        // here, unlike in PUT and DELETE.
        final Response.Status status = darkFeaturesManager
                        .isEnabledForAllUsers(featureKey)
                        .orElse(false) ? Response.Status.OK : Response.Status.NOT_FOUND;
        return DefaultResponse.respondWith(status);
    }

    private Response getFeaturesEnabledForAllUsers() {
        final Set<String> featureKeys =
                darkFeaturesManager.getFeaturesEnabledForAllUsers().getFeatureKeySet();
        return DefaultResponse.respondWith(Response.Status.OK, featureKeys);
    }
}
