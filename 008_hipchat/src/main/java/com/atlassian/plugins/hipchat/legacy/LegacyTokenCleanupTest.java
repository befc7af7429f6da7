/*
 * Unit tests for LegacyTokenCleanup. Its event publisher is a mock, and its configuration is a
 * real DefaultHipChatConfiguration built by @InjectMocks over a mocked settings factory. The tests
 * check three things: registration happens in afterPropertiesSet, unregistration happens in
 * destroy, and a server-unregistered event removes the legacy "hipchat-auth-token" setting.
 */
package com.atlassian.plugins.hipchat.legacy;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugins.hipchat.api.compat.legacy.DefaultHipChatConfiguration;
import com.atlassian.plugins.hipchat.api.events.HipChatServerUnregisteredEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith (MockitoJUnitRunner.class)
public class LegacyTokenCleanupTest
{
    @Mock private EventPublisher mockEventPublisher;
    @Mock private PluginSettingsFactory pluginSettingsFactory;
    @Mock private PluginSettings pluginSettings;
    @InjectMocks private DefaultHipChatConfiguration hipChatConfiguration;

    private LegacyTokenCleanup legacyTokenCleanup;

    @Before
    public void setUp()
    {
        legacyTokenCleanup = new LegacyTokenCleanup(mockEventPublisher, hipChatConfiguration);

        // Settings for this key resolve to the mocked pluginSettings. This stub is added after the
        // cleanup object is built, so it only reaches the configuration if settings are fetched
        // when a call is made.
        when(pluginSettingsFactory.createSettingsForKey("com.atlassian.labs.hipchat")).thenReturn(pluginSettings);
    }

    @Test
    public void shouldRegisterToEventPublisherAfterPropertiesSet() throws Exception
    {
        // The check before the call shows that building the object does not register it.
        // Registration must come from afterPropertiesSet.
        verify(mockEventPublisher, never()).register(legacyTokenCleanup);
        legacyTokenCleanup.afterPropertiesSet();
        verify(mockEventPublisher, times(1)).register(legacyTokenCleanup);
    }

    @Test
    public void shouldUnregisterFromEventPublisherWhenBeanDestroyed() throws Exception
    {
        // As with registration, this shows unregistration comes only from destroy and not from
        // setup.
        verify(mockEventPublisher, never()).unregister(legacyTokenCleanup);
        legacyTokenCleanup.destroy();
        verify(mockEventPublisher, times(1)).unregister(legacyTokenCleanup);
    }

    @Test
    public void shouldRemoveV1TokenWhenRemovingV2Link() throws Exception
    {
        when(pluginSettings.remove("hipchat-auth-token")).thenReturn("cheese");
        verify(pluginSettings, never()).remove("hipchat-auth-token");
        // The handler is named for linking, but it is given an unregistered event, and that event
        // must trigger exactly one removal of the legacy key.
        legacyTokenCleanup.handleHipChatLinked(new HipChatServerUnregisteredEvent(null, 0, false));
        verify(pluginSettings, times(1)).remove("hipchat-auth-token");
    }

    @Test
    public void shouldBeOkTryingToNonExistentRemoveV1TokenWhenRemovingV2Link() throws Exception
    {
        // A null return stands for the token being absent. The handler must still attempt exactly
        // one removal and finish without throwing.
        when(pluginSettings.remove("hipchat-auth-token")).thenReturn(null);
        verify(pluginSettings, never()).remove("hipchat-auth-token");
        legacyTokenCleanup.handleHipChatLinked(new HipChatServerUnregisteredEvent(null, 0, false));
        verify(pluginSettings, times(1)).remove("hipchat-auth-token");
    }
}
