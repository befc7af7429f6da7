/*
 * Checks that the add-on id from DefaultUniqueServerIdProvider starts with the host display name
 * in lowercase, even when the JVM default locale is Turkish, and restores the default locale after
 * each test.
 */
package com.atlassian.plugins.hipchat.admin;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.sal.api.ApplicationProperties;

import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class DefaultUniqueServerIdProviderTest
{
    @Mock
    HostApplication hostApplication;
    @Mock
    ApplicationProperties applicationProperties;

    /**
     * Captured when the test instance is built, before the test switches locales, so restoreLocale
     * can put it back.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale()
    {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void testUSLocaleUsed()
    {
        Mockito.when(hostApplication.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        Mockito.when(applicationProperties.getDisplayName()).thenReturn("JIRA");

        // the Turkish locale lowercases "I" differently from the US locale
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        // sanity check:
        Assert.assertNotEquals("i", "I".toLowerCase());

        UniqueServerIdProvider provider = new DefaultUniqueServerIdProvider(hostApplication, applicationProperties);
        // Under tr-TR, a locale-sensitive lowercase of "JIRA" gives a dotless ı, so this prefix
        // check fails.
        Assert.assertTrue(provider.getUniqueAddonId().startsWith("jira."));
    }
}
