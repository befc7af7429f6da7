/*
 * Tests for DefaultConnectDescriptorFactory.buildDescriptorForServer, using Mockito mocks of the
 * routes provider, server id provider, application properties, dev-mode supplier, dark feature
 * manager and plugin extension manager, which are injected into the factory under test. setUp
 * gives the shared stubs, and each test then stubs routes, the canonical base URL and ids before
 * building a descriptor with an empty scope array. The name tests show how the descriptor name
 * comes from the host of the base URL, and how dev mode on localhost adds the server id. The
 * extension tests check that webhooks, web panels and actions from the extension manager appear in
 * the descriptor capabilities.
 */
package com.atlassian.plugins.hipchat.connect;

import com.atlassian.hipchat.api.HipChatScope;
import com.atlassian.hipchat.api.connect.descriptor.ConnectDescriptor;
import com.atlassian.hipchat.api.connect.descriptor.ConnectDescriptorCapabilities;
import com.atlassian.hipchat.api.connect.descriptor.HipChatApiConsumer;
import com.atlassian.hipchat.api.connect.descriptor.Installable;
import com.atlassian.hipchat.api.connect.descriptor.OAuth2Consumer;
import com.atlassian.hipchat.api.connect.descriptor.Webhook;
import com.atlassian.hipchat.api.connect.descriptor.extensions.Action;
import com.atlassian.hipchat.api.connect.descriptor.extensions.Name;
import com.atlassian.hipchat.api.connect.descriptor.extensions.WebPanel;
import com.atlassian.plugins.hipchat.admin.UniqueServerIdProvider;
import com.atlassian.plugins.hipchat.api.CallbackType;
import com.atlassian.plugins.hipchat.api.routes.HipChatRoutesProvider;
import com.atlassian.plugins.hipchat.api.webhooks.HipChatWebhook;
import com.atlassian.plugins.hipchat.integration.PluginExtensionManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class DefaultConnectDescriptorFactoryTest
{

    /**
     * Used as the unique server id; in the first test it is appended to the lowercased display
     * name, giving the addon key "server name.0".
     */
    public static final String INSTANCE_ID = "0";
    /**
     * Format template for the expected descriptor name; with host "localhost" it yields "Server
     * Name (localhost)", and the prefix matches the stubbed display name.
     */
    public static final String ADDON_NAME = "Server Name (%s)";

    @InjectMocks
    private DefaultConnectDescriptorFactory defaultConnectDescriptorFactory;

    @Mock
    private HipChatRoutesProvider hipChatRoutesProvider;

    @Mock
    private UniqueServerIdProvider serverIdFactory;

    @Mock
    private ApplicationProperties applicationProperties;

    /**
     * Where isDevMode is not stubbed, Mockito returns false, so those tests run as production
     * mode.
     */
    @Mock
    private ApplicationDevModeSupplier applicationDevModeSupplier;

    @Mock
    private DarkFeatureManager darkFeatureManager;

    @Mock
    private PluginExtensionManager pluginExtensionManager;

    /**
     * Runs before each test; later when(...) calls on the same method replace these stubs for that
     * test only.
     */
    @Before
    public void setUp() throws Exception
    {
        when(applicationProperties.getDisplayName()).thenReturn("Server Name");
        // The dark feature is reported off and the command list is empty, so descriptors here are
        // built with no commands from either source.
        when(darkFeatureManager.isFeatureEnabledForAllUsers("hipchat.product.command")).thenReturn(false);
        when(pluginExtensionManager.getAllCommands()).thenReturn(Lists.newArrayList());
    }

    @Test
    public void testCreateDescriptorNoScopes() {
        final String serverName = "Server Name";
        final URI callbackUrl = URI.create("http://install/");
        final URI oauth2Callback = URI.create("http://oauth2Callback/");
        final URI homepage = URI.create("http://homepage/");
        final URI self = URI.create("http://self/");

        when(hipChatRoutesProvider.installCallback()).thenReturn(callbackUrl);
        when(hipChatRoutesProvider.oauth2Callbacks()).thenReturn(ImmutableMap.of(CallbackType.Oauth2, oauth2Callback));
        when(hipChatRoutesProvider.homepage()).thenReturn(homepage);
        when(hipChatRoutesProvider.self()).thenReturn(self);
        when(applicationProperties.getDisplayName()).thenReturn("Server Name");
        // Base URL with path, query and fragment; the name assertion below expects only the host
        // "test.location.com", so everything after the host is dropped.
        when(applicationProperties.getBaseUrl(UrlMode.CANONICAL)).thenReturn("http://test.location.com/abc/asdasd?asd=12312#123123asdad");
        when(serverIdFactory.getUniqueServerId()).thenReturn(INSTANCE_ID);
        // Returns "server name.0"; the key assertion shows the descriptor key is taken from
        // getUniqueAddonId as-is.
        when(serverIdFactory.getUniqueAddonId()).thenReturn(serverName.toLowerCase() + "." + INSTANCE_ID);

        // An empty scope array is passed; the consumer scopes assertion checks it comes back
        // empty.
        ConnectDescriptor descriptor = defaultConnectDescriptorFactory.buildDescriptorForServer(new HipChatScope[] {});
        assertEquals(String.format(ADDON_NAME, "test.location.com"), descriptor.getName());
        assertEquals(serverName.toLowerCase() + "." + INSTANCE_ID, descriptor.getKey());
        // Expected description is the display name followed by " Hipchat Addon".
        assertEquals("Server Name Hipchat Addon", descriptor.getDescription());
        // The links map is keyed "homepage" and "self" and holds the route URIs unchanged.
        assertEquals(homepage, descriptor.getLinks().get("homepage"));
        assertEquals(self, descriptor.getLinks().get("self"));


        ConnectDescriptorCapabilities connectDescriptorCapabilities = descriptor.getCapabilities();
        HipChatApiConsumer hipChatApiConsumer = connectDescriptorCapabilities.getHipchatApiConsumer();
        // The consumer's from-name is the plain display name, without the host suffix used in the
        // descriptor name.
        assertEquals(hipChatApiConsumer.getFromName(), serverName);
        assertArrayEquals(hipChatApiConsumer.getScopes(), new HipChatScope[]{});

        Installable installable = connectDescriptorCapabilities.getInstallable();
        assertEquals(installable.getInstalledUrl(), callbackUrl);

        OAuth2Consumer oAuth2Consumer = connectDescriptorCapabilities.getOauth2Consumer();
        // The single Oauth2 entry of the callbacks map becomes the only redirection URL.
        assertArrayEquals(oAuth2Consumer.getRedirectionUrls(), new URI[] {oauth2Callback});
    }

    @Test
    public void testCreateDescriptorLocalhostProductionMode() {
        final String serverName = "Server Name";
        final URI callbackUrl = URI.create("http://install/");
        final URI oauth2Callback = URI.create("http://oauth2Callback/");
        final URI homepage = URI.create("http://homepage/");
        final URI self = URI.create("http://self/");
        final String hostName = "localhost";
        final String baseUrl = "http://" + hostName + "/wiki";
        final String serverId = INSTANCE_ID;

        when(hipChatRoutesProvider.installCallback()).thenReturn(callbackUrl);
        when(hipChatRoutesProvider.oauth2Callbacks()).thenReturn(ImmutableMap.of(CallbackType.Oauth2, oauth2Callback));
        when(hipChatRoutesProvider.homepage()).thenReturn(homepage);
        when(hipChatRoutesProvider.self()).thenReturn(self);
        when(applicationProperties.getDisplayName()).thenReturn("Server Name");
        when(applicationProperties.getBaseUrl(UrlMode.CANONICAL)).thenReturn(baseUrl);
        when(serverIdFactory.getUniqueServerId()).thenReturn(serverId);
        // With dev mode off, a localhost base URL still yields just the host: "Server Name
        // (localhost)".
        when(applicationDevModeSupplier.isDevMode()).thenReturn(false);
        // The addon id is not asserted in this test, so any value serves.
        when(serverIdFactory.getUniqueAddonId()).thenReturn("any-addon-id");

        ConnectDescriptor descriptor = defaultConnectDescriptorFactory.buildDescriptorForServer(new HipChatScope[] {});
        assertEquals(String.format(ADDON_NAME, hostName), descriptor.getName());
    }

    @Test
    public void testCreateDescriptorLocalhostDevelopmentMode() {
        final String serverName = "Server Name";
        final URI callbackUrl = URI.create("http://install/");
        final URI oauth2Callback = URI.create("http://oauth2Callback/");
        final URI homepage = URI.create("http://homepage/");
        final URI self = URI.create("http://self/");
        final String hostName = "localhost";
        final String baseUrl = "http://" + hostName + "/wiki";
        final String serverId = INSTANCE_ID;

        when(hipChatRoutesProvider.installCallback()).thenReturn(callbackUrl);
        when(hipChatRoutesProvider.oauth2Callbacks()).thenReturn(ImmutableMap.of(CallbackType.Oauth2, oauth2Callback));
        when(hipChatRoutesProvider.homepage()).thenReturn(homepage);
        when(hipChatRoutesProvider.self()).thenReturn(self);
        when(applicationProperties.getDisplayName()).thenReturn("Server Name");
        when(applicationProperties.getBaseUrl(UrlMode.CANONICAL)).thenReturn(baseUrl);
        when(serverIdFactory.getUniqueServerId()).thenReturn(serverId);
        // Dev mode on with a localhost host switches the name to the server-id form checked below.
        when(applicationDevModeSupplier.isDevMode()).thenReturn(true);
        when(serverIdFactory.getUniqueAddonId()).thenReturn("any-addon-id");

        ConnectDescriptor descriptor = defaultConnectDescriptorFactory.buildDescriptorForServer(new HipChatScope[] {});
        // Expected name here is "Server Name (Server ID '0' at localhost)".
        assertEquals(String.format(ADDON_NAME, "Server ID '" + serverId + "' at " + hostName), descriptor.getName());
    }

    @Test
    public void testCreateDescriptorIpAddress() {
        final String serverName = "Server Name";
        final URI callbackUrl = URI.create("http://install/");
        final URI oauth2Callback = URI.create("http://oauth2Callback/");
        final URI homepage = URI.create("http://homepage/");
        final URI self = URI.create("http://self/");

        when(hipChatRoutesProvider.installCallback()).thenReturn(callbackUrl);
        when(hipChatRoutesProvider.oauth2Callbacks()).thenReturn(ImmutableMap.of(CallbackType.Oauth2, oauth2Callback));
        when(hipChatRoutesProvider.homepage()).thenReturn(homepage);
        when(hipChatRoutesProvider.self()).thenReturn(self);
        when(applicationProperties.getDisplayName()).thenReturn("Server Name");
        when(applicationProperties.getBaseUrl(UrlMode.CANONICAL)).thenReturn("http://192.168.0.13/wiki");
        when(serverIdFactory.getUniqueServerId()).thenReturn(INSTANCE_ID);
        when(serverIdFactory.getUniqueAddonId()).thenReturn("any-addon-id");

        ConnectDescriptor descriptor = defaultConnectDescriptorFactory.buildDescriptorForServer(new HipChatScope[] {});
        assertEquals(String.format(ADDON_NAME, "192.168.0.13"), descriptor.getName());
    }


    @Test
    public void testCreateDescriptorWithWebhooks()
    {
        createBasicMapping();

        // The answer turns the argument string straight into a URI, so the webhook URL in the
        // descriptor shows exactly the path the factory passed to webhookCallback.
        when(hipChatRoutesProvider.webhookCallback(Matchers.anyString())).thenAnswer(new Answer<URI>()
        {
            @Override
            public URI answer(InvocationOnMock invocationOnMock) throws Throwable
            {
                return new URI((String) invocationOnMock.getArguments()[0]);
            }
        });

        //Setup
        HipChatWebhook webhook = mock(HipChatWebhook.class);
        // Mocked webhook whose event type, pattern and key the descriptor should carry over.
        when(webhook.getEventType()).thenReturn(Webhook.EventType.room_message);
        when(webhook.getPattern()).thenReturn("1234");
        when(webhook.getKey()).thenReturn("issue-test-1234");
        when(pluginExtensionManager.getAllWebhooks()).thenReturn(Collections.singletonList(webhook));

        ConnectDescriptor descriptor = defaultConnectDescriptorFactory.buildDescriptorForServer(new HipChatScope[] {});
        Iterable<Webhook> webhooks = descriptor.getCapabilities().getWebhooks();

        assertNotNull(webhooks);
        // One webhook from getAllWebhooks must produce exactly one descriptor webhook.
        assertEquals(1, Iterables.size(webhooks));
        Webhook descriptorWebhook  = Iterables.get(webhooks, 0);

        assertNotNull(descriptorWebhook);
        // Expected values are read back from the mock, so they equal the stubs "1234" and
        // room_message.
        assertEquals(webhook.getPattern(), descriptorWebhook.getPattern());
        assertEquals(webhook.getEventType(), descriptorWebhook.getEvent());
        // Given the identity answer above, this shows the factory asks for the callback
        // "/webhook/" plus the webhook key, here "/webhook/issue-test-1234".
        assertTrue(descriptorWebhook.getUrl().toString().equals("/webhook/" + webhook.getKey()));
    }

    @Test
    public void testCreateDescriptorWithWebPanel()
    {
        // Setup
        createBasicMapping();
        // Arguments are key, name, url, location and authentication, as the getter assertions
        // below pair them.
        WebPanel webPanel = new WebPanel("the-key", new Name("the-name"), "the-url", "the-location", "jwt");
        when(pluginExtensionManager.getAllWebPanels()).thenReturn(Collections.singletonList(webPanel));

        // Test
        ConnectDescriptor descriptor = defaultConnectDescriptorFactory.buildDescriptorForServer(new HipChatScope[]{});
        Iterable<WebPanel> webPanels = descriptor.getCapabilities().getWebPanels();

        // Assert
        assertNotNull(webPanels);
        // One panel from getAllWebPanels must yield one descriptor panel.
        assertEquals(1, Iterables.size(webPanels));
        WebPanel descriptorWebPanel = Iterables.get(webPanels, 0);

        assertNotNull(descriptorWebPanel);
        assertEquals(webPanel.getKey(), descriptorWebPanel.getKey());
        assertEquals(webPanel.getLocation(), descriptorWebPanel.getLocation());
        assertEquals(webPanel.getUrl(), descriptorWebPanel.getUrl());
        assertEquals(webPanel.getAuthentication(), descriptorWebPanel.getAuthentication());
        // Names are compared by their string value rather than by Name equality.
        assertEquals(webPanel.getName().getValue(), descriptorWebPanel.getName().getValue());
    }

    @Test
    public void testCreateDescriptorWithActions()
    {
        // Setup
        createBasicMapping();
        // Action built with key, name, location, target and a null final argument; only the first
        // four are asserted.
        Action action = new Action("the-key", new Name("the-name"), "the-location", "the-target", null);
        when(pluginExtensionManager.getAllActions()).thenReturn(Collections.singletonList(action));

        // Test
        ConnectDescriptor descriptor = defaultConnectDescriptorFactory.buildDescriptorForServer(new HipChatScope[]{});
        Iterable<Action> actions = descriptor.getCapabilities().getActions();

        // Assert
        assertNotNull(actions);
        // One action from getAllActions must yield one descriptor action.
        assertEquals(1, Iterables.size(actions));
        Action descriptorAction = Iterables.get(actions, 0);

        assertNotNull(descriptorAction);
        assertEquals(action.getKey(), descriptorAction.getKey());
        assertEquals(action.getLocation(), descriptorAction.getLocation());
        assertEquals(action.getTarget(), descriptorAction.getTarget());
        // Here the Name objects themselves are compared with assertEquals, unlike the web panel
        // test.
        assertEquals(action.getName(), descriptorAction.getName());
    }

    private void createBasicMapping()
    {
        final String serverName = "Server Name";
        final URI callbackUrl = URI.create("http://install/");
        final URI oauth2Callback = URI.create("http://oauth2Callback/");
        final URI homepage = URI.create("http://homepage/");
        final URI self = URI.create("http://self/");

        when(hipChatRoutesProvider.installCallback()).thenReturn(callbackUrl);
        when(hipChatRoutesProvider.oauth2Callbacks()).thenReturn(ImmutableMap.of(CallbackType.Oauth2, oauth2Callback));
        when(hipChatRoutesProvider.homepage()).thenReturn(homepage);
        when(hipChatRoutesProvider.self()).thenReturn(self);
        when(applicationProperties.getDisplayName()).thenReturn("Server Name");
        when(applicationProperties.getBaseUrl(UrlMode.CANONICAL)).thenReturn("http://192.168.0.13/wiki");
        when(serverIdFactory.getUniqueServerId()).thenReturn(INSTANCE_ID);
        // The addon id is not checked by the tests that use this helper.
        when(serverIdFactory.getUniqueAddonId()).thenReturn("any-addon-id");
        // Stubbed explicitly, though false is also Mockito's default.
        when(applicationDevModeSupplier.isDevMode()).thenReturn(false);
    }
}
