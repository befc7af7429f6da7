/*
 * Checks the two dark feature URL-reading conditions against one shared host that has the jquery
 * plug-in loaded. The feature "on" is enabled for all users and "off" never is. Each condition is
 * created by the host for the plug-in and initialised with its parameter map. Then it either
 * writes its flag into a fresh URL builder or reads back the query string it wrote. The helpers
 * keep that order: init first, then addToUrl, and shouldDisplay sees only what addToUrl produced.
 */
package com.atlassian.plugins.jquery;

import com.atlassian.jquery.condition.SiteDarkFeatureEnabledUrlReadingCondition;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugins.host.Host;
import com.atlassian.plugins.host.HostUrlBuilder;
import com.atlassian.plugins.host.LoadedPlugin;
import com.atlassian.sal.api.features.DarkFeatureManager;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DarkFeatureConditionsTest
{
    /**
     * Started once in startHost and stopped once in stopHost, so a feature enabled by one test
     * would be seen by all the others.
     */
    private static Host host;
    private static LoadedPlugin plugin;

    @BeforeAll
    static void startHost() throws Exception
    {
        System.setProperty("host.port", "0");
        host = new Host();
        host.start();
        plugin = (LoadedPlugin) host.getService(PluginAccessor.class).getPlugin("com.atlassian.plugins.jquery");
        // Only "on" is enabled, so "off" stands for a disabled feature in every test. The bean
        // used here is the host's own service, as pluginImportsTheHostsDarkFeatureManager asserts.
        plugin.getContext().getBean(DarkFeatureManager.class).enableFeatureForAllUsers("on");
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        host.stop();
    }

    @Test
    void pluginImportsTheHostsDarkFeatureManager()
    {
        // assertSame, not assertEquals: the plug-in must hold the host's DarkFeatureManager
        // itself, or the feature enabled in startHost would not be the one the conditions see.
        assertSame(host.getService(DarkFeatureManager.class), plugin.getContext().getBean(DarkFeatureManager.class));
    }

    @Test
    void isDarkFeatureEnabledConditionCarriesTheFlagInTheUrl()
    {
        // The is-enabled condition writes its key with the feature's state either way, giving
        // "on=true" or "off=false".
        assertEquals("on=true", query(IsDarkFeatureEnabledUrlReadingCondition.class, Map.of("key", "on")));
        assertTrue(display(IsDarkFeatureEnabledUrlReadingCondition.class, Map.of("key", "on")));
        assertEquals("off=false", query(IsDarkFeatureEnabledUrlReadingCondition.class, Map.of("key", "off")));
        assertFalse(display(IsDarkFeatureEnabledUrlReadingCondition.class, Map.of("key", "off")));
    }

    @Test
    void siteDarkFeatureConditionAddsItsKeyOnlyWhenTrue()
    {
        assertEquals("on=true", query(SiteDarkFeatureEnabledUrlReadingCondition.class, Map.of("featureKey", "on")));
        assertTrue(display(SiteDarkFeatureEnabledUrlReadingCondition.class, Map.of("featureKey", "on")));
        // The site condition writes nothing for a disabled feature, so the query is empty, and an
        // empty query reads as false.
        assertEquals("", query(SiteDarkFeatureEnabledUrlReadingCondition.class, Map.of("featureKey", "off")));
        assertFalse(display(SiteDarkFeatureEnabledUrlReadingCondition.class, Map.of("featureKey", "off")));
    }

    @Test
    void initRejectsMissingBlankAndInvalidKeys()
    {
        // A missing or blank key fails with PluginParseException, but "a b" gets past that check
        // and fails with IllegalArgumentException. The site condition reports an empty key as
        // IllegalArgumentException rather than PluginParseException.
        assertThrows(PluginParseException.class, () -> init(IsDarkFeatureEnabledUrlReadingCondition.class, Map.of()));
        assertThrows(PluginParseException.class, () -> init(IsDarkFeatureEnabledUrlReadingCondition.class, Map.of("key", " ")));
        assertThrows(IllegalArgumentException.class, () -> init(IsDarkFeatureEnabledUrlReadingCondition.class, Map.of("key", "a b")));
        assertThrows(PluginParseException.class, () -> init(SiteDarkFeatureEnabledUrlReadingCondition.class, Map.of()));
        assertThrows(IllegalArgumentException.class, () -> init(SiteDarkFeatureEnabledUrlReadingCondition.class, Map.of("featureKey", "")));
    }

    @Test
    void shouldDisplayReadsTrueIgnoringCaseAndAMissingValueAsFalse()
    {
        UrlReadingCondition condition = init(IsDarkFeatureEnabledUrlReadingCondition.class, Map.of("key", "on"));
        // The queries here are written by hand rather than through addToUrl. "TRUE" in capitals
        // counts as true, and a query without the "on" key counts as false instead of failing.
        assertTrue(condition.shouldDisplay(HostUrlBuilder.queryParams("on=TRUE")));
        assertFalse(condition.shouldDisplay(HostUrlBuilder.queryParams("other=true")));
    }

    private static UrlReadingCondition init(Class<? extends UrlReadingCondition> type, Map<String, String> params)
    {
        // Created through the host for the plug-in rather than with new. Exceptions from init
        // reach the caller, which initRejectsMissingBlankAndInvalidKeys relies on.
        UrlReadingCondition condition = (UrlReadingCondition) host.create(plugin, type);
        condition.init(params);
        return condition;
    }

    private static String query(Class<? extends UrlReadingCondition> type, Map<String, String> params)
    {
        HostUrlBuilder url = new HostUrlBuilder();
        init(type, params).addToUrl(url);
        // Returns only what the condition added, for example "on=true"; an empty string means it
        // added nothing.
        return url.toQueryString();
    }

    private static boolean display(Class<? extends UrlReadingCondition> type, Map<String, String> params)
    {
        UrlReadingCondition condition = init(type, params);
        HostUrlBuilder url = new HostUrlBuilder();
        condition.addToUrl(url);
        // Round trip: the query string is parsed back into parameters by
        // HostUrlBuilder.queryParams, and the same instance that wrote it decides from those.
        return condition.shouldDisplay(HostUrlBuilder.queryParams(url.toQueryString()));
    }
}
