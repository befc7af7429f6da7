/*
 * Checks that a tenant session from HipChatSessionStorage starts with initial install false and no
 * project key, that one update call sets both values through its setter, and that a session
 * fetched again from the same storage sees them.
 */
package com.atlassian.plugins.hipchat.sharedutil;

import com.atlassian.vcache.internal.test.utils.VCacheTestHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;

@RunWith (MockitoJUnitRunner.class)
public class HipChatTenantSessionTest
{
    private HipChatSessionStorage sessionStorage;

    @Before
    public void before() throws Exception
    {
        sessionStorage = new HipChatSessionStorage(VCacheTestHelper.getFactory());
    }

    @Test
    public void testConstructionOfEmptyUsernameStringList() throws Exception
    {
        HipChatTenantSession session = sessionStorage.getTenantSession();

        assertEquals(false, session.getInitialInstall());
        assertEquals(null, session.getProjectKey());

        session.update(setter -> {
            setter.setInitialInstall(true);
            setter.setProjectKey("some-key");
        });

        assertEquals(true, session.getInitialInstall());
        assertEquals("some-key", session.getProjectKey());

        // Fetching again shows the update reached the storage and not only the first session
        // object.
        HipChatTenantSession session2 = sessionStorage.getTenantSession();

        assertEquals(true, session2.getInitialInstall());
        assertEquals("some-key", session2.getProjectKey());
    }

}
