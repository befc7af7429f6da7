/*
 * Checks that the CacheControl built by CacheControlFactory.withConfiguredMaxAge is non-null and
 * carries a max-age of exactly 600.
 */
package com.atlassian.plugins.navlink.util;

import javax.ws.rs.core.CacheControl;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class CacheControlFactoryTest
{
    @Test
    public void withConfiguredMaxAge()
    {
        final CacheControl cacheControl = CacheControlFactory.withConfiguredMaxAge();
        Assert.assertNotNull(cacheControl);
        Assert.assertThat(cacheControl.getMaxAge(), Matchers.is(600));
    }
}
