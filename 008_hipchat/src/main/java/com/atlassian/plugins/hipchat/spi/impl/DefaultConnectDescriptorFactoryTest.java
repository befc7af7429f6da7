/*
 * Unit tests for DefaultConnectDescriptorFactory.buildDescriptorForServer, which assembles a
 * HipChat Connect descriptor from the routes provider, the unique server id, the application
 * properties and the dev-mode flag, all mocked here. The first test checks every part of the
 * descriptor: name, key, description, links and the three capabilities. The other three vary only
 * the canonical base URL and the dev-mode flag, and check how the host is rendered into the add-on
 * name. The expected strings all assume the display name "Server Name" and the server id "0".
 */
package com.atlassian.plugins.hipchat.spi.impl;

import com.atlassian.hipchat.api.HipChatScope;
import com.atlassian.hipchat.api.connect.descriptor.ConnectDescriptor;
import com.atlassian.hipchat.api.connect.descriptor.HipChatApiConsumer;
import com.atlassian.hipchat.api.connect.descriptor.HipChatCapability;
import com.atlassian.hipchat.api.connect.descriptor.Installable;
import com.atlassian.hipchat.api.connect.descriptor.OAuth2Consumer;
import com.atlassian.plugins.hipchat.admin.UniqueServerIdProvider;
import com.atlassian.plugins.hipchat.api.CallbackType;
import com.atlassian.plugins.hipchat.spi.ApplicationDevModeSupplier;
import com.atlassian.plugins.hipchat.spi.RoutesProvider;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class DefaultConnectDescriptorFactoryTest
{

    /**
     * Returned as the unique server id. It shows up in the expected key "server name.0" and in the
     * dev-mode name "Server ID '0' at localhost".
     */
    public static final String INSTANCE_ID = "0";
    /**
     * Template for the expected add-on name: the display name followed by a host description in
     * parentheses, filled in with String.format in each test.
     */
    public static final String ADDON_NAME = "Server Name (%s)";

    private DefaultConnectDescriptorFactory defaultConnectDescriptorFactory;

    @Mock
    private RoutesProvider routesProvider;
    @Mock
    private UniqueServerIdProvider serverIdFactory;
    @Mock
    private ApplicationProperties applicationProperties;
    @Mock
    private ApplicationDevModeSupplier applicationDevModeSupplier;

    @Before
    public void setUp() throws Exception
    {
        // Stubbed before construction in case the constructor reads the display name. The tests
        // stub it again with the same value before building.
        when(applicationProperties.getDisplayName()).thenReturn("Server Name");
        defaultConnectDescriptorFactory = new DefaultConnectDescriptorFactory(routesProvider, serverIdFactory, applicationProperties, applicationDevModeSupplier);
    }

    @Test
    public void testCreateDescriptorNoScopes()
    {
        final String serverName = "Server Name";
        final URI callbackUrl = URI.create("http://install/");
        final URI oauth2Callback = URI.create("http://oauth2Callback/");
        final URI homepage = URI.create("http://homepage/");
        final URI self = URI.create("http://self/");

        when(routesProvider.installCallback()).thenReturn(callbackUrl);
        when(routesProvider.oauth2Callbacks()).thenReturn(ImmutableMap.<CallbackType, URI>of(CallbackType.Oauth2, oauth2Callback));
        when(routesProvider.homepage()).thenReturn(homepage);
        when(routesProvider.self()).thenReturn(self);

        when(applicationProperties.getDisplayName()).thenReturn("Server Name");
        // The base URL carries a path, query and fragment. The expected name keeps only the host,
        // giving "Server Name (test.location.com)".
        when(applicationProperties.getBaseUrl(UrlMode.CANONICAL)).thenReturn("http://test.location.com/abc/asdasd?asd=12312#123123asdad");

        // isDevMode is not stubbed in this test, so Mockito returns false and the non-development
        // naming applies.
        when(serverIdFactory.getUniqueServerId()).thenReturn(INSTANCE_ID);

        ConnectDescriptor descriptor = defaultConnectDescriptorFactory.buildDescriptorForServer();
        assertEquals(String.format(ADDON_NAME, "test.location.com"), descriptor.getName());
        // The expected key is the display name in lower case, a dot, and the server id: "Server
        // Name" with "0" gives "server name.0".
        assertEquals("server name.0", descriptor.getKey());
        // The expected description is the display name followed by " Hipchat Addon".
        assertEquals("Server Name Hipchat Addon", descriptor.getDescription());
        // The homepage and self links must be the URIs from the routes provider, stored in the
        // links map under "homepage" and "self".
        assertEquals(homepage, descriptor.getLinks().get("homepage"));
        assertEquals(self, descriptor.getLinks().get("self"));

        final Map<String, HipChatCapability> capabilities = descriptor.getCapabilities();

        assertTrue(capabilities.containsKey("hipchatApiConsumer"));
        // The API consumer sends under the application's display name.
        assertEquals(((HipChatApiConsumer) capabilities.get("hipchatApiConsumer")).getFromName(), "Server Name");
        // Nothing in this setup supplies scopes, so the consumer must carry an empty scope array
        // rather than null.
        assertArrayEquals(((HipChatApiConsumer) capabilities.get("hipchatApiConsumer")).getScopes(), new HipChatScope[0]);

        assertTrue(capabilities.containsKey("installable"));
        // The installable capability's installed URL is the install callback from the routes
        // provider.
        assertEquals(((Installable) capabilities.get("installable")).getInstalledUrl(), callbackUrl);

        assertTrue(capabilities.containsKey("oauth2Consumer"));
        // The OAuth2 consumer's redirection URLs hold exactly the single OAuth2 callback from the
        // routes map, in array form.
        assertArrayEquals(((OAuth2Consumer) capabilities.get("oauth2Consumer")).getRedirectionUrls(), new URI[]{oauth2Callback});
    }

    @Test
    public void testCreateDescriptorLocalhostProductionMode()
    {
        final String serverName = "Server Name";
        final URI callbackUrl = URI.create("http://install/");
        final URI oauth2Callback = URI.create("http://oauth2Callback/");
        final URI homepage = URI.create("http://homepage/");
        final URI self = URI.create("http://self/");
        final String hostName = "localhost";
        final String baseUrl = "http://localhost/wiki";
        final String serverId = INSTANCE_ID;

        when(routesProvider.installCallback()).thenReturn(callbackUrl);
        when(routesProvider.oauth2Callbacks()).thenReturn(ImmutableMap.<CallbackType, URI>of(CallbackType.Oauth2, oauth2Callback));
        when(routesProvider.homepage()).thenReturn(homepage);
        when(routesProvider.self()).thenReturn(self);

        when(applicationProperties.getDisplayName()).thenReturn("Server Name");
        when(applicationProperties.getBaseUrl(UrlMode.CANONICAL)).thenReturn("http://localhost/wiki");

        when(serverIdFactory.getUniqueServerId()).thenReturn(INSTANCE_ID);

        // With dev mode off, a localhost base URL is still shown by its bare host.
        when(applicationDevModeSupplier.isDevMode()).thenReturn(false);

        ConnectDescriptor descriptor = defaultConnectDescriptorFactory.buildDescriptorForServer();
        // Expected name: "Server Name (localhost)", with no server id.
        assertEquals(String.format(ADDON_NAME, "localhost"), descriptor.getName());
    }

    @Test
    public void testCreateDescriptorLocalhostDevelopmentMode()
    {
        final String serverName = "Server Name";
        final URI callbackUrl = URI.create("http://install/");
        final URI oauth2Callback = URI.create("http://oauth2Callback/");
        final URI homepage = URI.create("http://homepage/");
        final URI self = URI.create("http://self/");
        final String hostName = "localhost";
        final String baseUrl = "http://localhost/wiki";
        final String serverId = INSTANCE_ID;

        when(routesProvider.installCallback()).thenReturn(callbackUrl);
        when(routesProvider.oauth2Callbacks()).thenReturn(ImmutableMap.<CallbackType, URI>of(CallbackType.Oauth2, oauth2Callback));
        when(routesProvider.homepage()).thenReturn(homepage);
        when(routesProvider.self()).thenReturn(self);

        when(applicationProperties.getDisplayName()).thenReturn("Server Name");
        when(applicationProperties.getBaseUrl(UrlMode.CANONICAL)).thenReturn("http://localhost/wiki");

        when(serverIdFactory.getUniqueServerId()).thenReturn(INSTANCE_ID);

        // With dev mode on, the same localhost URL is expected to produce a name that includes the
        // server id.
        when(applicationDevModeSupplier.isDevMode()).thenReturn(true);

        ConnectDescriptor descriptor = defaultConnectDescriptorFactory.buildDescriptorForServer();
        // Traced: the server id "0" and the host "localhost" give "Server Name (Server ID '0' at
        // localhost)".
        assertEquals(String.format(ADDON_NAME, "Server ID '0' at localhost"), descriptor.getName());
    }

    @Test
    public void testCreateDescriptorIpAddress()
    {
        final String serverName = "Server Name";
        final URI callbackUrl = URI.create("http://install/");
        final URI oauth2Callback = URI.create("http://oauth2Callback/");
        final URI homepage = URI.create("http://homepage/");
        final URI self = URI.create("http://self/");

        when(routesProvider.installCallback()).thenReturn(callbackUrl);
        when(routesProvider.oauth2Callbacks()).thenReturn(ImmutableMap.<CallbackType, URI>of(CallbackType.Oauth2, oauth2Callback));
        when(routesProvider.homepage()).thenReturn(homepage);
        when(routesProvider.self()).thenReturn(self);

        when(applicationProperties.getDisplayName()).thenReturn("Server Name");
        // The host is a literal IPv4 address, and dev mode is unstubbed, which means false.
        when(applicationProperties.getBaseUrl(UrlMode.CANONICAL)).thenReturn("http://192.168.0.13/wiki");

        when(serverIdFactory.getUniqueServerId()).thenReturn(INSTANCE_ID);

        ConnectDescriptor descriptor = defaultConnectDescriptorFactory.buildDescriptorForServer();
        assertEquals(String.format(ADDON_NAME, "192.168.0.13"), descriptor.getName());
    }

}
