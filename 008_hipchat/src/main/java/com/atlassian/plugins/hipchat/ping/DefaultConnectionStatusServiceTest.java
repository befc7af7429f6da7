/*
 * Unit tests drive DefaultConnectionStatusService.getConnectionStatus against mocked HipChat link,
 * addon, descriptor and group collaborators, checking which status each combination of outcomes
 * yields. Each test calls setupMocks with six values that stub those collaborators, then queries
 * the service. Plugin settings are backed by an in-memory map rather than a mock, so values the
 * service writes can be read back. A fresh service, test VCache factory and settings map are built
 * before every test.
 */
package com.atlassian.plugins.hipchat.ping;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fugue.Option;
import com.atlassian.hipchat.api.HipChatAPI;
import com.atlassian.hipchat.api.Result;
import com.atlassian.hipchat.api.addons.AddonService;
import com.atlassian.hipchat.api.addons.CreateAddonLinkResult;
import com.atlassian.hipchat.api.connect.descriptor.ConnectDescriptor;
import com.atlassian.hipchat.api.groups.GroupService;
import com.atlassian.plugins.hipchat.api.HipChatLink;
import com.atlassian.plugins.hipchat.api.link.HipChatLinkProvider;
import com.atlassian.plugins.hipchat.api.routes.HipChatRoutesProvider;
import com.atlassian.plugins.hipchat.connect.StoredConnectDescriptorResolver;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.util.concurrent.Promises;
import com.atlassian.vcache.internal.test.utils.VCacheTestHelper;
import com.sun.jersey.api.client.ClientResponse;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class DefaultConnectionStatusServiceTest {
    public static final String TOKEN = "12345";

    private DefaultConnectionStatusService service;
    
    @Mock private HipChatRoutesProvider mockHipChatRoutesProvider;
    @Mock private HipChatLinkProvider mockHipChatLinkProvider;
    @Mock private ApplicationProperties mockApplicationProperties;
    @Mock private StoredConnectDescriptorResolver mockStoredConnectDescriptorResolver;
    @Mock private HipChatLink mockHipchatLink;
    @Mock private HipChatAPI<HipChatAPI.TokenType.AddonToken> mockHipChatAPI;
    @Mock private AddonService mockAddonService;
    @Mock private EventPublisher eventPublisher;
    @Mock private PluginSettingsFactory pluginSettingsFactory;
    @Mock private ApplicationProperties applicationProperties;
    /**
     * Deliberately not a Mockito mock: a real map-backed implementation, so get returns what put
     * stored instead of null.
     */
    private PluginSettings mockPluginSettings;
    @Mock private GroupService mockGroupService;

    @Before
    public void setup() {
        // Recreated per test so settings written by one test never reach another.
        mockPluginSettings = new MockPluginSettings();
        when(pluginSettingsFactory.createGlobalSettings()).thenReturn(mockPluginSettings);
        service = new DefaultConnectionStatusService(mockHipChatLinkProvider, VCacheTestHelper.getFactory(), mockStoredConnectDescriptorResolver,
                eventPublisher, pluginSettingsFactory, applicationProperties);
    }
    
    /**
     * linkInstalled decides whether a default link exists, linkCreatedSuccessfully picks the
     * createAddonLink result, linkInvokeStatus is the HTTP status from invoking the created link,
     * addonExists picks getGroup success or a 401 error, and homePageLink feeds the resolved
     * descriptor.
     */
    private void setupMocks(String baseUrl, String homePageLink, boolean linkCreatedSuccessfully, int linkInvokeStatus, boolean linkInstalled, boolean addonExists) {

        // Option.option(null) is none, so linkInstalled=false leaves the service with no default
        // link at all.
        when(mockHipChatLinkProvider.getDefaultLink()).thenReturn(Option.option(linkInstalled ? mockHipchatLink : null));
        when(mockHipchatLink.getAddonApi()).thenReturn(mockHipChatAPI);
        when(mockHipchatLink.getPersonalApi()).thenReturn(Option.none());
        when(mockHipChatAPI.addons()).thenReturn(mockAddonService);
        when(mockApplicationProperties.getBaseUrl(UrlMode.CANONICAL)).thenReturn(baseUrl);

        // The descriptor is resolved for mockHipchatLink specifically; only the home page link
        // varies between tests, the other fields are fixed.
        when(mockStoredConnectDescriptorResolver.resolveConnectDescriptor(mockHipchatLink)).thenReturn( Promises.promise(ConnectDescriptor.builder()
                .setSelfLink(URI.create("http://foo"))
                .setKey("x")
                .setName("foo")
                .setDescription("bar")
                .setHomePageLink(URI.create(homePageLink))
                .build()) );
        

        // On success the result carries link id "12345", the same id stubbed for invokeAddonLink
        // below, so a successful create leads on to a stubbed invoke.
        when(mockAddonService.createAddonLink(anyInt(),anyString())).thenReturn(
            Promises.promise(
                linkCreatedSuccessfully ?
                    Result.success(new CreateAddonLinkResult("12345")) :
                    Result.error("failed to create link")
            )
        );
        // The status goes straight into the ClientResponse, e.g. 302 in the connected case and 500
        // in the partially connected case.
        when(mockAddonService.invokeAddonLink("12345")).thenReturn(Promises.promise(new ClientResponse(linkInvokeStatus, null, null, null)));

        when(mockHipChatAPI.groups()).thenReturn(mockGroupService);
        // addonExists=false makes getGroup return an error carrying 401 (UNAUTHORIZED), the case
        // testOAuthProblem expects to surface as OAUTH_FAILURE.
        when(mockGroupService.getGroup(any(String.class), any(Option.class))).thenReturn(addonExists ?
                Promises.promise(Result.success(null)) :
                Promises.promise(Result.error("Invalid OAuth session", Response.Status.UNAUTHORIZED.getStatusCode())));
    }

    @Test
    public void shouldReturnConnectedStatus() throws Exception {
        // Every step succeeds: link present, link created, invoke returns 302, group lookup
        // succeeds, giving CONNECTED.
        setupMocks("http://foo.com/bar", 
                "http://foo.com/bar", 
                true, 
                302,
                true,
                true);
        ConnectionStatusService.Status status = service.getConnectionStatus();
        assertEquals(ConnectionStatusService.Status.CONNECTED, status);
    }

    @Test
    public void shouldReturnNoConnectionWhenCreateLinkFails() throws Exception {
        // Only link creation fails (false); with the link still installed the expected status is
        // NO_CONNECTION.
        setupMocks("http://foo.com/bar",
                "http://foo.com/barx",
                false,
                302,
                true,
                true);
        ConnectionStatusService.Status status = service.getConnectionStatus();
        assertEquals(ConnectionStatusService.Status.NO_CONNECTION, status);
    }
    
    @Test
    public void shouldReturnPartiallyConnectedWhenPingFails() throws Exception {
        // Link creation succeeds but invoking it returns 500, which is expected to give
        // PARTIALLY_CONNECTED.
        setupMocks("http://foo.com/bar", 
                "http://foo.com/barx", 
                true, 
                500,
                true,
                true);
        ConnectionStatusService.Status status = service.getConnectionStatus();
        assertEquals(ConnectionStatusService.Status.PARTIALLY_CONNECTED, status);
    }

    @Test
    public void shouldReturnNotInstalledWhenNotInstalled() throws Exception {
        // With no default link, NOT_INSTALLED is expected even though link creation and invoke are
        // stubbed to succeed.
        setupMocks("http://foo.com/bar", 
                "http://foo.com/bar", 
                true,
                302,
                false,
                false);
        ConnectionStatusService.Status status = service.getConnectionStatus();
        assertEquals(ConnectionStatusService.Status.NOT_INSTALLED, status);
    }

    @Test
    public void getLastValidConnectionStatusShouldReturnLastValidStatus() {
        // Two calls on the same service: the first yields CONNECTED, the second, after re-stubbing
        // link creation to fail, yields NO_CONNECTION.
        setupMocks("http://foo.com/bar", 
                "http://foo.com/bar", 
                true, 
                302,
                true,
                true);
        assertEquals(ConnectionStatusService.Status.CONNECTED, service.getConnectionStatus());

        setupMocks("http://foo.com/bar",
                "http://foo.com/barx",
                false,
                302,
                true,
                true);

        assertEquals(ConnectionStatusService.Status.NO_CONNECTION, service.getConnectionStatus());

        // The last valid status is still CONNECTED after the NO_CONNECTION result, so that failing
        // result did not replace it.
        assertEquals(ConnectionStatusService.Status.CONNECTED, service.getLastValidConnectionStatus().get());

    }
    
    @Test
    public void testOAuthProblem() {
        // Everything succeeds except the group lookup, which returns 401, isolating the OAuth
        // failure path.
        setupMocks("http://foo.com/bar",
                "http://foo.com/bar",
                true,
                302,
                true,
                false);
        assertEquals(ConnectionStatusService.Status.OAUTH_FAILURE, service.getConnectionStatus());
    }

    @Test
    public void getLastValidConnectionStatusShouldReturnNoneIfNoPreviousValidStatus() {
        // No getConnectionStatus call has happened on this fresh service, so there is no last
        // valid status and the Option is empty.
        assertTrue(service.getLastValidConnectionStatus().isEmpty());
    }

    /**
     * Map-backed PluginSettings; put and remove return the previous value, or null if absent,
     * following the HashMap contract.
     */
    private static class MockPluginSettings implements PluginSettings {
        private final Map<String, Object> settings = new HashMap<>();

        @Override
        public Object get(String key) {
            return settings.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            return settings.put(key, value);
        }

        @Override
        public Object remove(String key) {
            return settings.remove(key);
        }
    }
}
