/*
 * Tests DefaultHipChatAOLinkManager against mocked ActiveObjects, events and transactions,
 * covering creating, copying, updating and deleting link entities. setUp runs every transaction
 * callback inline on the calling thread, so the manager's persistence code executes inside each
 * test. Each test checks the entity calls made through ao, the fields set on the entity, and the
 * registration event published.
 */
package com.atlassian.plugins.hipchat.link;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.hipchat.api.HipChatRoutesProvider;
import com.atlassian.hipchat.api.connect.descriptor.ConnectDescriptor;
import com.atlassian.hipchat.api.connect.descriptor.Vendor;
import com.atlassian.plugins.hipchat.ao.AOHipChatLink;
import com.atlassian.plugins.hipchat.ao.AOHipChatUser;
import com.atlassian.plugins.hipchat.api.HipChatDarkFeatureService;
import com.atlassian.plugins.hipchat.api.HipChatLinkId;
import com.atlassian.plugins.hipchat.api.events.HipChatServerRegisteredEvent;
import com.atlassian.plugins.hipchat.api.events.HipChatServerRegistrationUpdatedEvent;
import com.atlassian.plugins.hipchat.api.events.HipChatServerUnregisteredEvent;
import com.atlassian.plugins.hipchat.api.routes.HipChatAPIFactory;
import com.atlassian.plugins.hipchat.user.HipChatAOUserManager;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class DefaultHipChatLinkManagerTest {

    @Mock
    private ActiveObjects ao;

    @Mock
    private HipChatRoutesProvider routesProvider;

    @Mock
    private EventPublisher eventPublisher;

    @Mock
    private HipChatAOUserManager userManager;

    /**
     * Built fresh for each test in setUp from the mocks; routesProvider is not passed to it.
     */
    private DefaultHipChatAOLinkManager defaultHipchatLinkManager;

    @Mock
    private HipChatAPIFactory hipChatApiFactory;

    @Mock
    private HipChatDarkFeatureService hipChatDarkFeatureService;

    @Mock
    private TransactionTemplate transactionTemplate;
    
    private ConnectDescriptor connectDescriptor;

    /**
     * The transaction stub must be in place before any test calls the manager, or execute() on the
     * mock would return null without running the callback.
     */
    @Before
    public void setUp() throws Exception {
        defaultHipchatLinkManager = new DefaultHipChatAOLinkManager(ao, eventPublisher, userManager, hipChatApiFactory,hipChatDarkFeatureService, transactionTemplate);

        // run transaction callbacks directly
        doAnswer(new Answer<Object>() {
            @Override
            public Object answer(InvocationOnMock invocation) throws Throwable {
                // Invokes the callback directly and returns its value, so whatever the manager
                // builds inside the transaction comes back to the caller unchanged.
                return ((TransactionCallback) invocation.getArguments()[0]).doInTransaction();
            }
        }).when(transactionTemplate).execute(any(TransactionCallback.class));

        // A fully built descriptor lets tests pass a real object to withConnectDescriptor, and the
        // update test compares the stored value with its toJson() output.
        connectDescriptor = new ConnectDescriptor.Builder().setName("any-descriptor-name").setDescription("any-descriptor-description").setKey("any-descriptor-key")
                        .setVendor(new Vendor(URI.create("http://www.example.com"), "Atlassian"))
                        .setSelfLink(new URI("http://www.any-self-link.com")).setHomePageLink(new URI("http://www.any-home-page-link.com"))
                        .build();
    }

    ////////////////////////////////////////////////////////////////////
    // Tests
    ////////////////////////////////////////////////////////////////////

    @Test
    public void testAddNewLink()
    {
        AOHipChatLink link = mock(AOHipChatLink.class);
        // Stubbing create() makes it possible to check that buildAndSave returns exactly the
        // entity that ActiveObjects created.
        when(ao.create(AOHipChatLink.class)).thenReturn(link);

        AOHipChatLink aoHipChatLink = defaultHipchatLinkManager.newLinkBuilder(true)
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
                .withConnectDescriptor(connectDescriptor)
                .buildAndSave();

        assertSame(link, aoHipChatLink);

        // A new link should publish HipChatServerRegisteredEvent, ask ActiveObjects for one new
        // entity and save it.
        verify(eventPublisher).publish(any(HipChatServerRegisteredEvent.class));
        verify(ao).create(AOHipChatLink.class);
        verify(link).save();
    }

    /**
     * Seeding the builder from an existing entity should copy every field onto the builder,
     * including the id, and should not touch storage.
     */
    @Test
    public void testBuilderCreatedFromExistingLinkInheritsValues()
    {
        AOHipChatLink link = mock(AOHipChatLink.class);
        when(link.getApiUrl()).thenReturn("existingApiUrl");
        when(link.getConnectDescriptor()).thenReturn("connectDescriptor");
        when(link.getGroupId()).thenReturn(11);
        when(link.getGroupName()).thenReturn("existingGroupName");
        when(link.getOAuthId()).thenReturn("existingOauthId");
        when(link.getSecretKey()).thenReturn("existingSecretKey");
        when(link.getToken()).thenReturn("existingToken");
        
        // Calendar at 101 ms after the epoch; the system-token expiry below uses 110 ms, so
        // swapping the two dates would fail the assertions.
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


        // The builder's fields are read directly below, which works because this test is in the
        // same package as HipChatLinkBuilder.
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
        // The copied id is what later makes buildAndSave update this row instead of creating a new
        // one.
        assertEquals(Integer.valueOf(linkId), defaultBuilder.id);
        assertEquals("connectDescriptor", defaultBuilder.connectDescriptor);
    }

    /**
     * An update should write each new value onto the entity loaded by id, publish
     * HipChatServerRegistrationUpdatedEvent and save.
     */
    @Test
    public void testUpdatingExistingLink() throws URISyntaxException
    {
        AOHipChatLink link = mock(AOHipChatLink.class);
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

        // The entity returned by ao.get for id 1 is a different mock from the seed link, so the
        // verify calls below prove the manager reloads the row by id and does not write to the
        // object passed in.
        AOHipChatLink mockAOHipChatLink = mock(AOHipChatLink.class);
        when(ao.get(AOHipChatLink.class, linkId)).thenReturn(mockAOHipChatLink);

        // The new expiries are 201 and 210 ms, different from the seeded 101 and 110, so each
        // setter check shows that the new value was written rather than the inherited one.
        Calendar newAddonTokenExpiryTime = Calendar.getInstance();
        newAddonTokenExpiryTime.setTimeInMillis(201L);

        Calendar newSystemUserTokenExpiryTime = Calendar.getInstance();
        newSystemUserTokenExpiryTime.setTimeInMillis(210L);

        Date newAddonExpiryDate = newAddonTokenExpiryTime.getTime();
        Date newSystemUserExpiryDate = newSystemUserTokenExpiryTime.getTime();
        AOHipChatLink hipChatLink = defaultHipchatLinkManager.newLinkBuilder(true, link)
                .withApiUrl("newApiUrl")
                .withGroupId(12)
                .withOAuthId("newOauthid")
                .withGroupName("newGroupName")
                .withSecretKey("newKey")
                .withToken("newToken")
                .withAddonTokenExpiryDate(newAddonExpiryDate)
                .withSystemUser("newUser")
                .withSystemPassword("newPassword")
                .withSystemUserToken("newSysUserToken")
                .withSystemUserTokenExpiry(newSystemUserExpiryDate)
                .withConnectDescriptor(connectDescriptor)
                .buildAndSave();

        // assertSame proves the result is the reloaded entity, not the seed link or a newly
        // created one.
        assertSame(mockAOHipChatLink, hipChatLink);

        verify(hipChatLink).setApiUrl("newApiUrl");
        verify(hipChatLink).setGroupId(12);
        verify(hipChatLink).setGroupName("newGroupName");
        verify(hipChatLink).setOAuthId("newOauthid");
        verify(hipChatLink).setSecretKey("newKey");
        verify(hipChatLink).setToken("newToken");
        verify(hipChatLink).setAddonTokenExpiry(newAddonExpiryDate);
        verify(hipChatLink).setSystemUser("newUser");
        verify(hipChatLink).setSystemPassword("newPassword");
        verify(hipChatLink).setSystemUserToken("newSysUserToken");
        verify(hipChatLink).setSystemTokenExpiry(newSystemUserExpiryDate);
        // The descriptor is stored as its JSON string, not as the object.
        verify(hipChatLink).setConnectDescriptor(connectDescriptor.toJson());

        verify(eventPublisher).publish(any(HipChatServerRegistrationUpdatedEvent.class));
        verify(hipChatLink).save();
    }

    /**
     * Removing by id should load the entity, publish HipChatServerUnregisteredEvent and delete the
     * row.
     */
    @Test
    public void testDeleteLink()
    {
        AOHipChatLink link = mock(AOHipChatLink.class);
        when(ao.get(AOHipChatLink.class, 1)).thenReturn(link);
        // An empty mapped-user array means there are no user mappings to handle before the delete.
        when(link.getMappedUsers()).thenReturn(new AOHipChatUser[0]);
        // The second argument is false, and the entity is looked up by the id wrapped in
        // HipChatLinkId, which is 1 here.
        defaultHipchatLinkManager.removeLinkById(new HipChatLinkId(1), false);

        verify(eventPublisher).publish(any(HipChatServerUnregisteredEvent.class));
        verify(ao).delete(link);
    }
}
