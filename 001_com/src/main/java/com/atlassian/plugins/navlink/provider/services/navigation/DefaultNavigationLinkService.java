/*
 * Loads the links once, at construction, from a JSON list on the classpath. It makes each relative
 * link absolute on this host's base URL, then answers from that fixed list: every link, or those
 * the visibility predicate admits for a user.
 */
package com.atlassian.plugins.navlink.provider.services.navigation;

import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLinkEntity;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLinkEntityPredicates;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * The navigation links that this plug-in ships in {@value #LINKS}; a link that starts with "/" is relative to this
 * application's base URL.
 */
public class DefaultNavigationLinkService implements NavigationLinkService {
    /**
     * The leading "/" makes Class.getResourceAsStream look the name up from the classpath root,
     * not from this class's package.
     */
    private static final String LINKS = "/navigation-links.json";

    private final UserManager userManager;
    private final List<NavigationLinkEntity> navigationLinks;

    public DefaultNavigationLinkService(UserManager userManager, InternalHostApplication internalHostApplication) {
        this.userManager = userManager;
        try (InputStream in = getClass().getResourceAsStream(LINKS)) {
            navigationLinks = new ObjectMapper().readValue(in, new TypeReference<List<NavigationLinkEntity>>() {});
        } catch (IOException e) {
            // An unreadable resource fails construction, so the service never exists without its
            // list.
            throw new UncheckedIOException("Cannot read " + LINKS, e);
        }
        for (NavigationLinkEntity navigationLink : navigationLinks) {
            // Rewrites the entity in place, e.g. "/healthcheck" becomes the base URL followed by
            // "/healthcheck"; absolute links are left alone.
            if (navigationLink.getLink().startsWith("/")) {
                navigationLink.setLink(internalHostApplication.getBaseUrl() + navigationLink.getLink());
            }
        }
    }

    @Override
    public Iterable<NavigationLinkEntity> getNavigationLinks() {
        // A fresh immutable list, so callers cannot add or remove links in the service's own list.
        return ImmutableList.copyOf(navigationLinks);
    }

    @Override
    public List<NavigationLinkEntity> getAllVisibleNavigationLinks(String username) {
        // Filtered anew on each call; nothing per user is kept here.
        return ImmutableList.copyOf(Iterables.filter(navigationLinks,
                NavigationLinkEntityPredicates.isVisibleTo(username, userManager)));
    }
}
