/*
 * Checks that the routes provider builds its admin configuration page and uninstall URLs by
 * appending fixed paths to the application's absolute base URL. The setUp stub supplies that base
 * URL before construction, and each test compares one full URL string against the base URL plus
 * the expected suffix.
 */
package com.atlassian.plugins.hipchat.routes;

import com.atlassian.plugins.hipchat.api.routes.DefaultHipChatRoutesProvider;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class DefaultHipChatRoutesProviderTest
{
    public static final String BASE_URL = "http://localhost:1990/confluence";
    public static final String REST_PATH = "/rest/hipchat/integration/latest/installation";

    @Mock
    private ApplicationProperties applicationProperties;

    private DefaultHipChatRoutesProvider defaultRoutesProvider;

    @Before
    public void setUp() throws Exception
    {
        // Stubbed before the provider is constructed, because the provider receives the properties
        // object at construction.
        when(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).thenReturn(BASE_URL);
        defaultRoutesProvider = new DefaultHipChatRoutesProvider(applicationProperties);
    }

    @Test
    public void testAdminServerConfigurationPageRoute()
    {
        assertEquals(BASE_URL + "/plugins/servlet/hipchat/configure", defaultRoutesProvider.getAdminConfigurationPage().toString());
    }

    @Test
    public void testUninstallLink()
    {
        // The uninstall URL is the REST installation path plus "/uninstall", checked as an ASCII
        // string.
        assertEquals(BASE_URL + REST_PATH + "/uninstall", defaultRoutesProvider.getUninstall().toASCIIString());
    }
}
