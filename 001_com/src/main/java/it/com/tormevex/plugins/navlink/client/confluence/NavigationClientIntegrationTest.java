/*
 * Checks the REST navigation client against a live server. A mocked application supplies the type,
 * a link id and the navigation capability URL, which points at the server's
 * "/rest/navigation/1.0". The test fetches the navigation links and picks them out by menu key. It
 * checks that "home", "admin" and "profile" each appear exactly once, and checks the home link's
 * label, href and icon in detail.
 */
package it.com.tormevex.plugins.navlink.client.confluence;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.plugins.navlink.consumer.http.CachingHttpClientFactory;
import com.atlassian.plugins.navlink.consumer.http.HttpRequestFactory;
import com.atlassian.plugins.navlink.consumer.http.HttpRequestFactoryImpl;
import com.atlassian.plugins.navlink.consumer.http.UserAgentProperty;
import com.atlassian.plugins.navlink.consumer.menu.client.capabilities.CapabilityKey;
import com.atlassian.plugins.navlink.consumer.menu.client.navigation.NavigationClient;
import com.atlassian.plugins.navlink.consumer.menu.client.navigation.RestNavigationClient;
import com.atlassian.plugins.navlink.producer.capabilities.ApplicationWithCapabilities;
import com.atlassian.plugins.navlink.producer.navigation.NavigationLink;
import com.atlassian.plugins.navlink.producer.navigation.NavigationLinkPredicates;
import com.atlassian.plugins.navlink.producer.navigation.rest.MenuItemKey;
import com.atlassian.sal.api.net.ResponseException;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.Inet4Address;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.junit.Before;
import org.junit.Test;
import org.mockito.MockitoAnnotations;

import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The NavigationClientIntegrationTest runs against a running Confluence instance
 *
 */
public class NavigationClientIntegrationTest {

    /**
     * These are instance fields despite the constant-style names; the constructor sets them from
     * the "baseurl" property.
     */
    private final String BASE_URL;
    private final String NAVIGATION_URL;
    private static final MenuItemKey HOME = new MenuItemKey("home");
    private static final MenuItemKey PROFILE = new MenuItemKey("profile");
    private static final MenuItemKey ADMIN = new MenuItemKey("admin");

    private final ApplicationWithCapabilities application;
    private final UserAgentProperty userAgentProperty;
    private final HttpRequestFactory httpRequestFactory;

    /**
     * JUnit 4 creates a new instance for each test method, so each test gets its own mocks and
     * request factory.
     */
    public NavigationClientIntegrationTest() {
        BASE_URL = System.getProperty("baseurl", "http://localhost:1990/confluence");
        NAVIGATION_URL = BASE_URL + "/rest/navigation/1.0";
        application = mock(ApplicationWithCapabilities.class);
        userAgentProperty = mock(UserAgentProperty.class);
        httpRequestFactory = new HttpRequestFactoryImpl(new CachingHttpClientFactory(),userAgentProperty);
    }

    @Before
    public void setupRpc() throws Exception {
        MockitoAnnotations.initMocks(this);
        when(application.getType()).thenReturn("Confluence");
        when(application.getApplicationLinkId()).thenReturn(UUID.randomUUID().toString());
        // The client is expected to find the server only through the navigation capability URL;
        // that is the one stubbed URL.
        when(application.getCapabilityUrl(CapabilityKey.NAVIGATION)).thenReturn(NAVIGATION_URL);
    }

    @Test
    public void testConfluenceNavigationLinks() throws IOException, ResponseException, CredentialsRequiredException {
        final NavigationClient client = createNavigationClient();

        Set<NavigationLink> items = client.getNavigationLinks(application);
        // Prints the fetched links to standard output for diagnosis when an assertion fails.
        System.out.println(items);
        // number of navigation links
        assertThat(items.size(), is(greaterThanOrEqualTo(3)));

        Collection<NavigationLink> homeNavigationLinks = findNavigationLink(items, HOME);
        assertNotNull(homeNavigationLinks);
        assertThat(homeNavigationLinks.size(), is(1));

        NavigationLink home = homeNavigationLinks.iterator().next();
        // Splitting with a limit of 2 keeps the part of the local host name before the first dot,
        // so "host.domain.local" becomes "host"; a name with no dot is kept whole. The assertion
        // therefore passes only if the server labels its home link with the test machine's short
        // host name.
        final String displayName = Inet4Address.getLocalHost().getHostName().split("\\.",2)[0];
        assertEquals(displayName, home.getLabel());
        assertEquals(BASE_URL + "/", home.getHref());
        assertEquals(BASE_URL + "/images/app-switcher/logo_blue_confluence.png", home.getIconUrl());
        // The icon height and width are fixed at 15 and 94 and must match what the server reports.
        assertEquals(Integer.valueOf(15), home.getIconHeight());
        assertEquals(Integer.valueOf(94), home.getIconWidth());

        Collection<NavigationLink> adminNavigationLinks = findNavigationLink(items, ADMIN);
        assertNotNull(adminNavigationLinks);
        assertThat(adminNavigationLinks.size(), is(1));
        assertNotNull(adminNavigationLinks.iterator().next());

        Collection<NavigationLink> profileNavigationLinks = findNavigationLink(items, PROFILE);
        assertNotNull(profileNavigationLinks);
        assertThat(profileNavigationLinks.size(), is(1));
        assertNotNull(profileNavigationLinks.iterator().next());

    }

    private NavigationClient createNavigationClient() {
        return new RestNavigationClient(httpRequestFactory);
    }

    private Collection<NavigationLink> findNavigationLink(@Nonnull final Set<NavigationLink> items,
                                                          @Nonnull final MenuItemKey menuItemKey) {
        // Filters by the key's string value and copies the matches into a new list. When nothing
        // matches it returns an empty list, which the size check then rejects.
        return Lists.newArrayList(Iterables.filter(items, NavigationLinkPredicates.keyEquals(menuItemKey.get())));
    }
}
