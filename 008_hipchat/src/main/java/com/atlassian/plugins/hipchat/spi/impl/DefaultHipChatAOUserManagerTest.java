/*
 * Unit tests for DefaultHipChatAOUserManager over a mocked ActiveObjects and event publisher. The
 * static Query.select() is mocked so that the user-key query the manager builds becomes a known
 * mock, and ao.find is then stubbed per query. The tests cover looking up a user by key, creating
 * a new mapping or updating an existing one, updating directly, and deleting. Each write test
 * checks the persistence call together with the event type that must be published.
 */
package com.atlassian.plugins.hipchat.spi.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fugue.Option;
import com.atlassian.hipchat.api.session.GenerateTokenResult;
import com.atlassian.plugins.hipchat.ao.AOHipChatLink;
import com.atlassian.plugins.hipchat.ao.AOHipChatUser;
import com.atlassian.plugins.hipchat.api.HipChatLinkId;
import com.atlassian.plugins.hipchat.api.HipChatUserId;
import com.atlassian.plugins.hipchat.api.events.HipChatUserMapped;
import com.atlassian.plugins.hipchat.api.events.HipChatUserUnmapped;
import com.atlassian.plugins.hipchat.api.events.HipChatUserUpdated;
import com.atlassian.plugins.hipchat.spi.HipChatAOUserManager;
import com.atlassian.sal.api.user.UserKey;

import net.java.ao.Query;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import static com.atlassian.fugue.Option.some;
import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(PowerMockRunner.class)
@PrepareForTest(Query.class)
public class DefaultHipChatAOUserManagerTest
{
    private static final String CONFLUENCE_USER_KEY_NAME = "confluence-user-key";
    private static final UserKey CONFLUENCE_USER_KEY = new UserKey(CONFLUENCE_USER_KEY_NAME);

    private HipChatAOUserManager userManager;

    @Mock private ActiveObjects ao;
    @Mock private AOHipChatUser user1;
    @Mock private AOHipChatUser user2;
    @Mock private AOHipChatUser user3;
    @Mock private Query select;
    @Mock private Query findByUserKey;
    @Mock private Query findByHipChatUserId;
    @Mock private EventPublisher eventPublisher;
    @Mock private GenerateTokenResult generateTokenResult;

    @Before
    public void setUp() throws Exception
    {
        // Initialises the @Mock fields explicitly before any stubbing uses them.
        MockitoAnnotations.initMocks(this);

        // Catch-all for the single-argument find: it returns all three users. Tests that use the
        // query form stub it separately.
        when(ao.find(any(Class.class))).thenReturn(new AOHipChatUser[] { user1, user2, user3 });

        PowerMockito.mockStatic(Query.class);
        // From here on, every Query.select() in the code under test returns the select mock.
        when(Query.select()).thenReturn(select);

        // This matches only the exact clause "USER_KEY = ?" with the key's string form as the
        // parameter. If the manager builds a different clause, where returns null and the per-test
        // find stubs will not match.
        when(select.where("USER_KEY = ?", CONFLUENCE_USER_KEY_NAME)).thenReturn(findByUserKey);


        // Token values that create and update can copy onto the AO user. The expiry is a long
        // (123).
        when(generateTokenResult.getAccessToken()).thenReturn("access-token");
        when(generateTokenResult.getRefreshToken()).thenReturn("refresh-token");
        when(generateTokenResult.getExpiresIn()).thenReturn(123L);

        userManager = new DefaultHipChatAOUserManager(ao, eventPublisher);
    }

    @Test
    public void testGetByUserKey() throws Exception
    {
        // A single matching row must come back wrapped in a defined Option.
        when(ao.find(AOHipChatUser.class, findByUserKey)).thenReturn(new AOHipChatUser[] { user2 });

        Option<AOHipChatUser> result = userManager.getByUserKey(CONFLUENCE_USER_KEY);

        assertTrue(result.isDefined());
        assertEquals(user2, result.get());
    }

    @Test
    public void testGetByUserKeyMoreThanOneResult() throws Exception
    {
        // With two rows for the same key, the manager is expected to return the first one, user2,
        // rather than fail.
        when(ao.find(AOHipChatUser.class, findByUserKey)).thenReturn(new AOHipChatUser[] { user2, user3 });

        Option<AOHipChatUser> result = userManager.getByUserKey(CONFLUENCE_USER_KEY);

        assertEquals(user2, result.get());
    }

    @Test
    public void testGetAll() throws Exception
    {
    }

    @Test
    public void testCreate() throws Exception
    {
        // A null result from the query find means no existing row, so create must insert a new
        // entity through ao.create and return it.
        when(ao.find(any(Class.class), any(Query.class))).thenReturn(null);
        when(ao.create(AOHipChatUser.class)).thenReturn(user1);

        AOHipChatLink hipChatLink = mock(AOHipChatLink.class);

        HipChatUserId userId = new HipChatUserId("1", new HipChatLinkId(hipChatLink.getID()));
        UserKey userKey = new UserKey("1");

        Option<AOHipChatUser> result = userManager.create(userKey, userId, hipChatLink, some(generateTokenResult));

        assertTrue(result.isDefined());

        // A brand-new mapping must publish HipChatUserMapped, and the entity must come from
        // ao.create.
        verify(eventPublisher).publish(isA(HipChatUserMapped.class));
        verify(ao).create(AOHipChatUser.class);
    }

    @Test
    public void testCreateWithExisting() throws Exception
    {
        // An existing row for the key turns create into an update of user1.
        when(ao.find(any(Class.class), any(Query.class))).thenReturn(new AOHipChatUser[] { user1 });

        AOHipChatLink hipChatLink = mock(AOHipChatLink.class);

        HipChatUserId userId = new HipChatUserId("1", new HipChatLinkId(hipChatLink.getID()));
        UserKey userKey = new UserKey("1");

        Option<AOHipChatUser> result = userManager.create(userKey, userId, hipChatLink, some(generateTokenResult));

        assertTrue(result.isDefined());

        // Reusing a row publishes HipChatUserUpdated instead of HipChatUserMapped, and the
        // existing entity must be saved.
        verify(eventPublisher).publish(isA(HipChatUserUpdated.class));
        verify(user1).save();
    }

    @Test
    public void testUpdate() throws Exception
    {
        AOHipChatUser user = mock(AOHipChatUser.class);
        AOHipChatLink hipChatLink = mock(AOHipChatLink.class);

        HipChatUserId userId = new HipChatUserId("1", new HipChatLinkId(hipChatLink.getID()));
        UserKey userKey = new UserKey("1");

        // update is handed the entity directly, so no query stubs are involved. It must save that
        // entity and report a defined result.
        Option<AOHipChatUser> result = userManager.update(user, userKey, userId, hipChatLink, some(generateTokenResult));

        assertTrue(result.isDefined());

        verify(eventPublisher).publish(isA(HipChatUserUpdated.class));
        verify(user).save();
    }

    @Test
    public void testDelete() throws Exception
    {
        // Gives the user being deleted a key, since the deletion reads the user's fields.
        when(user1.getUserKey()).thenReturn("1");

        userManager.delete(user1);

        // Deletion must both publish HipChatUserUnmapped and remove the entity through
        // ActiveObjects.
        verify(eventPublisher).publish(isA(HipChatUserUnmapped.class));
        verify(ao).delete(user1);
    }

}
