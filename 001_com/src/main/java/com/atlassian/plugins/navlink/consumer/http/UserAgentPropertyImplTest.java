/*
 * Checks that the user-agent string built by UserAgentPropertyImpl contains the host application's
 * display name, build number and version, each read from a stubbed ApplicationProperties.
 */
package com.atlassian.plugins.navlink.consumer.http;

import com.atlassian.sal.api.ApplicationProperties;

import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class UserAgentPropertyImplTest
{
    /**
     * The three values differ from one another, so each containsString check can only be met by
     * its own property.
     */
    private static final String CLIENT_VERSION = "123";
    private static final String CLIENT_BUILD = "456";
    private static final String CLIENT_NAME = "TEST_CLIENT";

    private final ApplicationProperties applicationProperties = mock(ApplicationProperties.class);

    private final UserAgentProperty userAgentProperty = new UserAgentPropertyImpl(applicationProperties);

    @Before
    public void setup() throws Exception
    {
        when(applicationProperties.getDisplayName()).thenReturn(CLIENT_NAME);
        when(applicationProperties.getBuildNumber()).thenReturn(CLIENT_BUILD);
        when(applicationProperties.getVersion()).thenReturn(CLIENT_VERSION);
    }

    @Test
    public void testUserAgent()
    {
        // Only containment is checked, so the order, the separators and any extra text in the
        // string are free to change.
        final String userAgent = userAgentProperty.get();

        assertThat(userAgent, containsString(CLIENT_NAME));
        assertThat(userAgent, containsString(CLIENT_BUILD));
        assertThat(userAgent, containsString(CLIENT_VERSION));
    }
}
