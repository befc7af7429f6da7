/*
 * Unit tests for DefaultHipChatAOLinkManager, which stores HipChat links as Active Objects
 * entities and announces changes on the event publisher. Every collaborator is a Mockito mock, and
 * a new manager is built before each test, so stubs never leak between tests. The tests cover both
 * the positional addLink/updateLink methods and the fluent builder. Creating a link must go
 * through ao.create, publish a registered event and save. Updating must fetch the entity by id,
 * apply the new values, publish an updated event and save. Removing must publish an unregistered
 * event and delete the entity. One test also checks that a builder seeded from an existing link
 * copies every stored field.
 */
package com.atlassian.plugins.hipchat.spi.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.hipchat.api.HipChatRoutesProvider;
import com.atlassian.plugins.hipchat.ao.AOHipChatLink;
import com.atlassian.plugins.hipchat.ao.AOHipChatUser;
import com.atlassian.plugins.hipchat.api.HipChatLinkId;
import com.atlassian.plugins.hipchat.api.events.HipChatServerRegisteredEvent;
import com.atlassian.plugins.hipchat.api.events.HipChatServerRegistrationUpdatedEvent;
import com.atlassian.plugins.hipchat.api.events.HipChatServerUnregisteredEvent;
import com.atlassian.plugins.hipchat.spi.HipChatAOLinkManager;
import com.atlassian.plugins.hipchat.spi.HipChatAOUserManager;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class DefaultHipChatLinkManagerTest
{
    @Mock
    private ActiveObjects ao;

    @Mock
    private HipChatRoutesProvider routesProvider;

    @Mock
    private EventPublisher eventPublisher;

    @Mock
    private HipChatAOUserManager userManager;

    /**
     * The manager under test is rebuilt in setUp from the mocked ActiveObjects, event publisher,
     * user manager and API factory.
     */
    private DefaultHipChatAOLinkManager defaultHipchatLinkManager;

    @Mock
    private HipChatAPIFactory hipChatApiFactory;

    @Before
    public void setUp() throws Exception
    {
        // The manager is built fresh for each test. Verifications on eventPublisher and ao
        // therefore count only the calls made by that test.
        defaultHipchatLinkManager = new DefaultHipChatAOLinkManager(ao, eventPublisher, userManager, hipChatApiFactory);
    }

    @Test
    public void testAddNewLinkDeprecated()
    {
        AOHipChatLink link = mock(AOHipChatLink.class);

        // ao.create hands back a mock entity, so the test can verify that save() is called on
        // exactly the object the manager created.
        when(ao.create(AOHipChatLink.class)).thenReturn(link);

        // The positional form takes the link fields in a fixed order, with epoch dates for both
        // expiry dates. The test only checks the create, publish and save calls, not the stored
        // values.
        defaultHipchatLinkManager.addLink("api", 1, "groupName", "oauthid", "key", "user", "password", "token", "token", new Date(0), new Date(0));

        verify(eventPublisher).publish(any(HipChatServerRegisteredEvent.class));
        verify(ao).create(AOHipChatLink.class);
        verify(link).save();
    }

    @Test
    public void testAddNewLink()
    {

        AOHipChatLink link = mock(AOHipChatLink.class);

        when(ao.create(AOHipChatLink.class)).thenReturn(link);

        // This is the builder form of creation. buildAndSave must return the entity obtained from
        // ao.create, which assertSame checks below. No group name is set in this chain.
        AOHipChatLink aoHipChatLink = defaultHipchatLinkManager
                .newLinkBuilder(true)
                .withApiUrl("api")
                .withGroupId(1)
                .withOAuthId("oauthid")
                .withSecretKey("key")
                .withToken("token")
                .withAddonTokenExpiryDate(new Date(0))
                .withSystemUser("user")
                .withSystemPassword("password")
                .withSystemUserToken("user-token")
                .withSystemUserTokenExpiry(new Date(0))
                .buildAndSave();

        assertSame(link, aoHipChatLink);
        verify(eventPublisher).publish(any(HipChatServerRegisteredEvent.class));
        verify(ao).create(AOHipChatLink.class);
        verify(link).save();
    }

    @Test
    public void testUpdatingExistingLinkDeprecated()
    {
        AOHipChatLink link = mock(AOHipChatLink.class);

        // The first argument of updateLink is the link id. The manager fetches the entity with
        // ao.get using that id, and stubbing id 1 gives it the mock to save.
        when(ao.get(AOHipChatLink.class, 1)).thenReturn(link);

        defaultHipchatLinkManager.updateLink(1, "api", 1, "groupName", "oauthid", "key", "user", "password", "token", "token", new Date(0), new Date(0));

        verify(eventPublisher).publish(any(HipChatServerRegistrationUpdatedEvent.class));
        verify(link).save();
    }


    @Test
    public void testBuilderCreatedFromExistingLinkInheritsValues()
    {
        final AOHipChatLink link = mock(AOHipChatLink.class);

        // Each getter returns a distinct value so that every builder field can be matched to its
        // source. The two expiry dates differ, 101 ms and 110 ms, so swapping the addon and
        // system-user expiries would fail the test.
        when(link.getApiUrl()).thenReturn("existingApiUrl");
        when(link.getGroupId()).thenReturn(11);
        when(link.getGroupName()).thenReturn("existingGroupName");
        when(link.getOAuthId()).thenReturn("existingOauthId");
        when(link.getSecretKey()).thenReturn("existingSecretKey");
        when(link.getToken()).thenReturn("existingToken");

        Calendar existingAddonTokenExpiryTime = Calendar.getInstance();
        existingAddonTokenExpiryTime.setTimeInMillis(101L);
        when(link.getAddonTokenExpiry()).thenReturn(existingAddonTokenExpiryTime.getTime());

        when(link.getSystemUser()).thenReturn("existingSystemUser");
        when(link.getSystemPassword()).thenReturn("existingSystemPassword");
        when(link.getSystemUserToken()).thenReturn("existingSystemUserToken");

        Calendar existingSystemTokenExpiryTime = Calendar.getInstance();
        existingSystemTokenExpiryTime.setTimeInMillis(110L);
        when(link.getSystemTokenExpiry()).thenReturn(existingSystemTokenExpiryTime.getTime());

        int linkId = 1;
        when(link.getID()).thenReturn(linkId);

        // Seeding the builder with an existing link must copy every stored field. The test reads
        // the builder's fields directly, so it relies on the concrete HipChatLinkBuilder and on
        // those fields being visible in this package.
        HipChatAOLinkManager.Builder linkBuilder = defaultHipchatLinkManager.newLinkBuilder(true, link);
        assertTrue(linkBuilder instanceof HipChatLinkBuilder);

        HipChatLinkBuilder defaultBuilder = (HipChatLinkBuilder) linkBuilder;
        assertEquals("existingApiUrl", defaultBuilder.apiUrl);
        assertEquals(Integer.valueOf(11), defaultBuilder.groupId);
        assertEquals("existingGroupName", defaultBuilder.groupName);
        assertEquals("existingOauthId", defaultBuilder.oAuthId);
        assertEquals("existingSecretKey", defaultBuilder.secretKey);

        assertEquals("existingToken", defaultBuilder.token);
        assertEquals(existingAddonTokenExpiryTime.getTime(), defaultBuilder.addonTokenExpiryDate);

        assertEquals("existingSystemUser", defaultBuilder.systemUser);
        assertEquals("existingSystemPassword", defaultBuilder.systemPassword);
        assertEquals("existingSystemUserToken", defaultBuilder.systemUserToken);
        assertEquals(existingSystemTokenExpiryTime.getTime(), defaultBuilder.systemUserTokenExpiryDate);

        // The id is copied from getID(). An update builder relies on it to find the stored entity
        // again.
        assertEquals(Integer.valueOf(linkId), defaultBuilder.id);
    }

    @Test
    public void testUpdatingExistingLink()
    {
        final AOHipChatLink link = mock(AOHipChatLink.class);

        when(link.getApiUrl()).thenReturn("existingApiUrl");
        when(link.getGroupId()).thenReturn(11);
        when(link.getGroupName()).thenReturn("existingGroupName");
        when(link.getOAuthId()).thenReturn("existingOauthId");
        when(link.getSecretKey()).thenReturn("existingSecretKey");
        when(link.getToken()).thenReturn("existingToken");

        Calendar existingAddonTokenExpiryTime = Calendar.getInstance();
        existingAddonTokenExpiryTime.setTimeInMillis(101L);
        when(link.getAddonTokenExpiry()).thenReturn(existingAddonTokenExpiryTime.getTime());

        when(link.getSystemUser()).thenReturn("existingSystemUser");
        when(link.getSystemPassword()).thenReturn("existingSystemPassword");
        when(link.getSystemUserToken()).thenReturn("existingSystemUserToken");

        Calendar existingSystemTokenExpiryTime = Calendar.getInstance();
        existingSystemTokenExpiryTime.setTimeInMillis(110L);
        when(link.getSystemTokenExpiry()).thenReturn(existingSystemTokenExpiryTime.getTime());

        int linkId = 1;
        when(link.getID()).thenReturn(linkId);

        // ao.get for the link's id returns a mock different from the seed link. The assertSame
        // below therefore proves that buildAndSave fetches the entity by id and writes to it,
        // rather than to the object passed in.
        final AOHipChatLink expectedUpdatedLink = mock(AOHipChatLink.class);
        when(ao.get(AOHipChatLink.class, linkId)).thenReturn(expectedUpdatedLink);

        // The new expiry times, 201 ms and 210 ms, differ from the inherited 101 ms and 110 ms.
        // The setter checks below therefore show that the overrides replaced the copied values.
        Calendar newAddonTokenExpiryTime = Calendar.getInstance();
        newAddonTokenExpiryTime.setTimeInMillis(201L);

        java.util.Calendar newSystemUserTokenExpiryTime = Calendar.getInstance();
        newSystemUserTokenExpiryTime.setTimeInMillis(210L);

        AOHipChatLink hipChatLink = defaultHipchatLinkManager
                .newLinkBuilder(true, link)
                .withApiUrl("newApiUrl")
                .withGroupId(12)
                .withOAuthId("newOauthid")
                .withGroupName("newGroupName")
                .withSecretKey("newKey")
                .withToken("newToken")
                .withAddonTokenExpiryDate(newAddonTokenExpiryTime.getTime())
                .withSystemUser("newUser")
                .withSystemPassword("newPassword")
                .withSystemUserToken("newSysUserToken")
                .withSystemUserTokenExpiry(newSystemUserTokenExpiryTime.getTime())
                .buildAndSave();

        assertSame(expectedUpdatedLink, hipChatLink);

        // hipChatLink is the same object as expectedUpdatedLink, so every setter is verified on
        // the entity fetched by id.
        verify(hipChatLink).setApiUrl("newApiUrl");
        verify(hipChatLink).setGroupId(12);
        verify(hipChatLink).setGroupName("newGroupName");
        verify(hipChatLink).setOAuthId("newOauthid");
        verify(hipChatLink).setSecretKey("newKey");
        verify(hipChatLink).setToken("newToken");
        verify(hipChatLink).setAddonTokenExpiry(newAddonTokenExpiryTime.getTime());
        verify(hipChatLink).setSystemUser("newUser");
        verify(hipChatLink).setSystemPassword("newPassword");
        verify(hipChatLink).setSystemUserToken("newSysUserToken");
        verify(hipChatLink).setSystemTokenExpiry(newSystemUserTokenExpiryTime.getTime());

        verify(eventPublisher).publish(any(HipChatServerRegistrationUpdatedEvent.class));
        verify(hipChatLink).save();

    }

    @Test
    public void testDeleteLink()
    {
        AOHipChatLink link = mock(AOHipChatLink.class);

        when(ao.get(AOHipChatLink.class, 1)).thenReturn(link);
        // getMappedUsers is stubbed as an empty array, so removal runs with no mapped users to
        // process.
        when(link.getMappedUsers()).thenReturn(new AOHipChatUser[] {});

        // removeLinkById wraps the numeric id in HipChatLinkId. Id 1 matches the ao.get stub
        // above, so delete receives that entity.
        defaultHipchatLinkManager.removeLinkById(new HipChatLinkId(1));
        verify(eventPublisher).publish(any(HipChatServerUnregisteredEvent.class));
        verify(ao).delete(link);
    }
}
