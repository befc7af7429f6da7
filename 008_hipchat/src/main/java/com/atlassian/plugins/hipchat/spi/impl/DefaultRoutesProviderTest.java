/*
 * Checks that DefaultRoutesProvider builds its admin configuration page and uninstall routes by
 * appending fixed paths to the absolute base URL. That URL comes from a mocked
 * ApplicationProperties that is stubbed before the provider is created.
 */
package com.atlassian.plugins.hipchat.spi.impl;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

@RunWith (MockitoJUnitRunner.class)
public class DefaultRoutesProviderTest
{
    public static final String BASE_URL = "http://localhost:1990/confluence";
    // Shared prefix of the REST routes; the uninstall route appends "/uninstall" to it.
    public static final String REST_PATH = "/rest/hipchat/integration/latest/installation";

    @Mock private ApplicationProperties applicationProperties;

    private DefaultRoutesProvider defaultRoutesProvider;


    @Before
    public void setUp() throws Exception
    {
        // Stubbed before construction so the base URL is available whenever the provider asks for
        // it, whether in its constructor or later.
        when(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).thenReturn(BASE_URL);
        defaultRoutesProvider = new DefaultRoutesProvider(applicationProperties);
    }


    @Test
    public void testAdminServerConfigurationPageRoute()
    {
        assertEquals(BASE_URL + "/plugins/servlet/hipchat/configure", defaultRoutesProvider.getAdminConfigurationPage().toString());
    }

    @Test
    public void testUninstallLink()
    {
        // Compared through toASCIIString. For these plain ASCII values it gives the same text as
        // toString.
        assertEquals(BASE_URL + REST_PATH + "/uninstall", defaultRoutesProvider.getUninstall().toASCIIString());
    }


}
