/*
 * Unit tests for the REST resource that invites application users to HipChat, run with Mockito so
 * the resource is built with mocked collaborators injected. Shared setup wires a default link that
 * exposes a mocked personal-token API, makes the request's remote user an admin whose address is
 * at a fixed domain, and maps two i18n keys to known messages. Each invite test stubs the profiles
 * it needs through setUpUser, calls inviteUsers once with the shared request mock, then checks the
 * HTTP status, how often the HipChat user manager was asked to invite, and the per-user error
 * messages in the returned InvitationsResult. Two more tests cover JSON deserialisation of the
 * UsernameStringSet request body.
 */
package com.atlassian.plugins.hipchat.rest;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fugue.Option;
import com.atlassian.hipchat.api.HipChatAPI;
import com.atlassian.hipchat.api.Result;
import com.atlassian.hipchat.api.users.InviteUserResult;
import com.atlassian.plugins.hipchat.api.HipChatLink;
import com.atlassian.plugins.hipchat.api.link.HipChatLinkProvider;
import com.atlassian.plugins.hipchat.api.user.HipChatUserFinder;
import com.atlassian.plugins.hipchat.rest.HipChatUserResource.UsernameStringSet;
import com.atlassian.plugins.hipchat.rest.model.InvitationResult;
import com.atlassian.plugins.hipchat.rest.model.InvitationsResult;
import com.atlassian.plugins.hipchat.user.HipChatUserManager;
import com.atlassian.plugins.hipchat.user.InvitationTracker;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.vcache.VCacheFactory;
import com.atlassian.vcache.internal.test.utils.VCacheTestHelper;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

import static com.atlassian.fugue.Option.none;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class HipChatUserResourceTest {
    /**
     * Domain of the admin's address; some tests build invitee addresses from it so they share or
     * differ from the inviter's domain.
     */
    private static final String CURRENT_USER_EMAIL_DOMAIN = "some-domain.com";
    /**
     * The i18n mock returns this text for the user-not-found key, so assertions can compare
     * against it instead of a real translation.
     */
    private static final String USER_NOT_FOUND_ERROR_MESSAGE = "user not found";
    /**
     * Expected per-user error text when an invitee's profile has an empty email, as returned by
     * the stubbed i18n lookup.
     */
    private static final String USER_NO_EMAIL_ERROR_MESSAGE = "user no email";

    @Spy
    private VCacheFactory vCacheFactory = VCacheTestHelper.getFactory();

    /**
     * Returned inside Result.success to stand for a successful HipChat invite; its contents are
     * never read here.
     */
    @Mock
    private InviteUserResult inviteUserResult;

    @Mock
    private UserProfile userProfileA;

    @Mock
    private UserProfile userProfileB;

    @Mock
    private UserProfile currentUser;

    /**
     * The API object the resource must pass to inviteUserToHipchat; the verify calls match on this
     * exact instance.
     */
    @Mock
    private HipChatAPI<HipChatAPI.TokenType.PersonalToken> personalTokenHipChatAPI;

    @Mock
    private HipChatLink mockLink;

    @Mock
    private HipChatLinkProvider hipChatLinkProvider;

    @Mock
    private UserManager userManager;

    @Mock
    private HipChatUserManager hipChatUserManager;

    @Mock
    private HipChatUserFinder hipChatUserFinder;

    @Mock
    private HttpServletRequest servletRequest;

    @Mock
    private I18nResolver i18nResolver;

    @Mock
    private EventPublisher eventPublisher;

    @Mock private InvitationTracker invitationTracker;

    @InjectMocks
    @Spy
    private HipChatUserResource rest;


    /**
     * Stubs shared by all tests; a test may restub a call later, and the later stubbing wins.
     */
    @Before
    public void before() throws Exception {
        // Option.option wraps the non-null mock as a present value, so the default link reports an
        // available personal API unless a test overrides it.
        Option<HipChatAPI<HipChatAPI.TokenType.PersonalToken>> personalTokenHipChatAPIOption =
                Option.<HipChatAPI<HipChatAPI.TokenType.PersonalToken>>option(personalTokenHipChatAPI);
        final Option<HipChatLink> mockLinkOption = Option.option(mockLink);
        when(mockLink.getPersonalApi()).thenReturn(personalTokenHipChatAPIOption);
        when(hipChatLinkProvider.getDefaultLink()).thenReturn(mockLinkOption);
        // The resource resolves the current user from the request, so every test must pass this
        // same servletRequest mock for the lookup to hit the stub.
        when(userManager.getRemoteUser(servletRequest)).thenReturn(currentUser);
        when(currentUser.getEmail()).thenReturn("some-admin@" + CURRENT_USER_EMAIL_DOMAIN);
        when(userProfileA.getFullName()).thenReturn("User A");
        when(userProfileB.getFullName()).thenReturn("User B");
        // eq pins the exact message key, so only these two keys yield the known texts; any other
        // key returns the mock default of null.
        when(i18nResolver.getText(eq("plugin.hipchat.admin.invite.user.not.found.message"))).thenReturn(USER_NOT_FOUND_ERROR_MESSAGE);
        when(i18nResolver.getText(eq("plugin.hipchat.admin.invite.user.no.email.message"))).thenReturn(USER_NO_EMAIL_ERROR_MESSAGE);
    }

    /**
     * A body with no user-names property deserialises to a null set rather than an empty one,
     * which is what the null-list invite test relies on.
     */
    @Test
    public void testConstructionOfEmptyUsernameStringList() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        String usernameStringListJson = "{}";
        Set<String> expectedUserList = null;
        UsernameStringSet usernameStringSet = objectMapper.readValue(usernameStringListJson, UsernameStringSet.class);
        assertEquals(expectedUserList, usernameStringSet.getUserNames());
    }

    /**
     * Builds the JSON body {
     * "user-names":["some-user-name-a","some-user-name-b","some-user-name-a"]} to check duplicates
     * collapse on deserialisation.
     */
    @Test
    public void testConstructionOfUsernameStringListWithRepeatedEntries() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        String usernameA = "some-user-name-a";
        String usernameB = "some-user-name-b";
        Set<String> expectedUserList = Sets.newHashSet(usernameA, usernameB);
        String usernameStringListJson = "{" +
                "    \"" + "user-names" + "\":" +
                "[\"" + usernameA + "\",\"" + usernameB + "\",\"" + usernameA + "\"]" +
                "}";
        UsernameStringSet deserialisedUsernameStringSet = objectMapper.readValue(usernameStringListJson, UsernameStringSet.class);
        Set<String> deserialisedUserNames = deserialisedUsernameStringSet.getUserNames();
        assertEquals(expectedUserList, deserialisedUserNames);
        // Three array entries with one repeat must give exactly two names, proving the body is
        // held as a set.
        assertEquals(2, deserialisedUserNames.size());
    }

    /**
     * A missing request body must be rejected before any lookup of the HipChat link or invite is
     * attempted.
     */
    @Test
    public void testInviteUsersWhenInvokedWithNullUsernameStringList() throws Exception {
        final List<String> userSet = null;
        UsernameStringSet usernameStringSet = null;
        setUpUser();

        Response response = rest.inviteUsers(servletRequest, null, usernameStringSet);

        assertEquals(Response.Status.BAD_REQUEST.getStatusCode(), response.getStatus());
        // No interaction with the user manager shows the request was refused before any invitation
        // was tried.
        verifyZeroInteractions(hipChatUserManager);
    }

    /**
     * A body whose set is null, as produced by deserialising {}, must also be refused with 400.
     */
    @Test
    public void testInviteUsersWhenInvokedWithNullUserList() throws Exception {
        final Set<String> userSet = null;
        UsernameStringSet usernameStringSet = new UsernameStringSet(userSet);
        setUpUser();

        Response response = rest.inviteUsers(servletRequest, null, usernameStringSet);

        assertEquals(Response.Status.BAD_REQUEST.getStatusCode(), response.getStatus());
        verifyZeroInteractions(hipChatUserManager);
    }

    /**
     * With no default link configured, the resource answers 403 rather than 400 and still invites
     * nobody.
     */
    @Test
    public void testInviteUsersWhenNoLink() throws Exception {
        final String usernameA = "a";
        Set<String> userSet = Sets.newHashSet(usernameA);
        UsernameStringSet usernameStringSet = new UsernameStringSet(userSet);
        // Overrides the before() stub for this test only, making the default link absent.
        when(hipChatLinkProvider.getDefaultLink()).thenReturn(Option.<HipChatLink>none());
        setUpUser();
        Response response = rest.inviteUsers(servletRequest, null, usernameStringSet);

        assertEquals(Response.Status.FORBIDDEN.getStatusCode(), response.getStatus());
        verifyZeroInteractions(hipChatUserManager);
    }

    /**
     * Here the link exists but yields no personal-token API, which must also produce 403.
     */
    @Test
    public void testInviteUsersWhenNoLinkApi() throws Exception {
        final String usernameA = "a";
        Set<String> userSet = Sets.newHashSet(usernameA);
        UsernameStringSet usernameStringSet = new UsernameStringSet(userSet);
        final Option<HipChatAPI<HipChatAPI.TokenType.PersonalToken>> personalTokenNone = none();
        when(mockLink.getPersonalApi()).thenReturn(personalTokenNone);
        setUpUser();
        Response response = rest.inviteUsers(servletRequest, null, usernameStringSet);

        assertEquals(Response.Status.FORBIDDEN.getStatusCode(), response.getStatus());
        verifyZeroInteractions(hipChatUserManager);
    }

    /**
     * setUpUser() stubs userProfileA first, then the next two lines restub its email to empty and
     * map username "a" to it; the profile's own username stays "some-user-name", so this test
     * expects the result to be keyed by the requested name "a".
     */
    @Test
    public void testInviteUsersWhenNoAssociatedEmailAddress() throws Exception {
        final String usernameA = "a";
        Set<String> userSet = Sets.newHashSet(usernameA);
        UsernameStringSet usernameStringSet = new UsernameStringSet(userSet);
        setUpUser();
        when(userProfileA.getEmail()).thenReturn("");
        when(userManager.getUserProfile(usernameA)).thenReturn(userProfileA);
        Response response = rest.inviteUsers(servletRequest, null, usernameStringSet);

        // A user without an email does not fail the whole request: the status stays 200 and the
        // problem is reported in that user's result.
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus());
        assertErrorMessage(response, usernameA, USER_NO_EMAIL_ERROR_MESSAGE);
    }

    /**
     * The invitee's domain is "other-some-domain.com", unlike the admin's, yet one invite is still
     * expected, so domain mismatch does not block the invitation.
     */
    @Test
    public void testInviteUsersWhenEmailAddressDifferentToInviter() throws Exception {
        String username = "some-user-name";
        final String userFullName = "Some One";
        final String userEmail = "some@other-" + CURRENT_USER_EMAIL_DOMAIN;
        final Option<String> userTitleOption = Option.none();
        Set<String> userSet = Sets.newHashSet(username);
        UsernameStringSet usernameStringSet = new UsernameStringSet(userSet);
        setUpUser(username, userFullName, userEmail, userProfileA);
        when(hipChatUserManager.inviteUserToHipchat(personalTokenHipChatAPI, userFullName, userEmail, userTitleOption)).thenReturn(Result.success(inviteUserResult));

        Response response = rest.inviteUsers(servletRequest, null, usernameStringSet);

        verify(hipChatUserManager, times(1)).inviteUserToHipchat(personalTokenHipChatAPI, userFullName, userEmail, userTitleOption);
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus());
    }

    /**
     * A failed Result from the user manager is still a 200 response, with the error text passed
     * through unchanged into that user's result.
     */
    @Test
    public void testInviteUsersWhenUserManagerReturnsError() throws Exception {
        String username = "some-user-name";
        final String userFullName = "Some One";
        final String userEmail = "some@" + CURRENT_USER_EMAIL_DOMAIN;
        final Option<String> userTitleOption = Option.none();
        Set<String> userSet = Sets.newHashSet(username);
        UsernameStringSet usernameStringSet = new UsernameStringSet(userSet);
        setUpUser(username, userFullName, userEmail, userProfileA);
        when(hipChatUserManager.inviteUserToHipchat(personalTokenHipChatAPI, userFullName, userEmail, userTitleOption)).thenReturn(Result.<InviteUserResult>error("some-error-message"));

        Response response = rest.inviteUsers(servletRequest, null, usernameStringSet);

        verify(hipChatUserManager, times(1)).inviteUserToHipchat(personalTokenHipChatAPI, userFullName, userEmail, userTitleOption);
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus());
        assertErrorMessage(response, username, "some-error-message");
    }

    @Test
    public void testInviteUsersWithSingleValidUser() throws Exception {
        String username = "some-user-name";
        final String userFullName = "Some One";
        final String userEmail = "some@" + CURRENT_USER_EMAIL_DOMAIN;
        final Option<String> userTitleOption = Option.none();
        Set<String> userSet = Sets.newHashSet(username);
        UsernameStringSet usernameStringSet = new UsernameStringSet(userSet);
        setUpUser(username, userFullName, userEmail, userProfileA);
        when(hipChatUserManager.inviteUserToHipchat(personalTokenHipChatAPI, userFullName, userEmail, userTitleOption)).thenReturn(Result.success(inviteUserResult));

        Response response = rest.inviteUsers(servletRequest, null, usernameStringSet);

        verify(hipChatUserManager, times(1)).inviteUserToHipchat(personalTokenHipChatAPI, userFullName, userEmail, userTitleOption);
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus());
    }

    /**
     * Both invitees share one email but differ in full name, so the per-name verifications tell
     * the two calls apart.
     */
    @Test
    public void testInviteUsersWithMultipleValidUsers() throws Exception {
        final String usernameA = "some-user-name-a";
        final String usernameB = "some-user-name-b";
        final String userEmailA = "some@" + CURRENT_USER_EMAIL_DOMAIN;
        final String userEmailB = "some@" + CURRENT_USER_EMAIL_DOMAIN;
        final String userFullNameA = "Some One A";
        final String userFullNameB = "Some One B";
        final Option<String> userTitleOption = Option.none();
        Set<String> userSet = Sets.newHashSet(usernameA, usernameB);
        UsernameStringSet usernameStringSet = new UsernameStringSet(userSet);
        setUpUser(usernameA, userFullNameA, userEmailA, userProfileA);
        setUpUser(usernameB, userFullNameB, userEmailB, userProfileB);
        when(hipChatUserManager.inviteUserToHipchat(personalTokenHipChatAPI, userFullNameA, userEmailA, userTitleOption)).thenReturn(Result.success(inviteUserResult));
        when(hipChatUserManager.inviteUserToHipchat(personalTokenHipChatAPI, userFullNameB, userEmailB, userTitleOption)).thenReturn(Result.success(inviteUserResult));

        Response response = rest.inviteUsers(servletRequest, null, usernameStringSet);

        // verify that there is only one invitation for each user
        verify(hipChatUserManager, times(1)).inviteUserToHipchat(eq(personalTokenHipChatAPI), eq(userFullNameA), eq(userEmailA), eq(userTitleOption));
        verify(hipChatUserManager, times(1)).inviteUserToHipchat(eq(personalTokenHipChatAPI), eq(userFullNameB), eq(userEmailB), eq(userTitleOption));
        // The anyString count of 2 confirms no call beyond the two expected ones was made.
        verify(hipChatUserManager, times(2)).inviteUserToHipchat(eq(personalTokenHipChatAPI), anyString(), anyString(), eq(userTitleOption));
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus());
    }

    /**
     * Sets.newHashSet(a, a) already collapses to one element, so the resource receives a
     * one-element set here.
     */
    @Test
    public void testInviteUsersWithMultipleRepeatedUsers() throws Exception {
        final String usernameA = "some-user-name-a";
        final String userEmailA = "some@" + CURRENT_USER_EMAIL_DOMAIN;
        final String userFullNameA = "Some One A";
        final Option<String> userTitleOption = Option.none();
        Set<String> userSet = Sets.newHashSet(usernameA, usernameA);
        UsernameStringSet usernameStringSet = new UsernameStringSet(userSet);
        setUpUser(usernameA, userFullNameA, userEmailA, userProfileA);
        when(hipChatUserManager.inviteUserToHipchat(personalTokenHipChatAPI, userFullNameA, userEmailA, userTitleOption)).thenReturn(Result.success(inviteUserResult));

        Response response = rest.inviteUsers(servletRequest, null, usernameStringSet);

        // verify that there is only one invitation
        verify(hipChatUserManager, times(1)).inviteUserToHipchat(eq(personalTokenHipChatAPI), eq(userFullNameA), eq(userEmailA), eq(userTitleOption));
        verify(hipChatUserManager, times(1)).inviteUserToHipchat(eq(personalTokenHipChatAPI), anyString(), anyString(), eq(userTitleOption));
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus());
    }

    /**
     * Only A has an email; B's empty email must stop B's invite while A is still invited in the
     * same request.
     */
    @Test
    public void testInviteUsersWithMixtureOfValidAndInvalidUsers() throws Exception {
        final String usernameA = "some-user-name-a";
        final String usernameB = "some-user-name-b";
        final String userEmailA = "some@" + CURRENT_USER_EMAIL_DOMAIN;
        final String userEmailB = "";
        final String userFullNameA = "Some One A";
        final String userFullNameB = "Some One B";
        final Option<String> userTitleOption = Option.none();
        Set<String> userSet = Sets.newHashSet(usernameA, usernameB);
        UsernameStringSet usernameStringSet = new UsernameStringSet(userSet);
        setUpUser(usernameA, userFullNameA, userEmailA, userProfileA);
        setUpUser(usernameB, userFullNameB, userEmailB, userProfileB);
        when(hipChatUserManager.inviteUserToHipchat(personalTokenHipChatAPI, userFullNameA, userEmailA, userTitleOption)).thenReturn(Result.success(inviteUserResult));
        when(hipChatUserManager.inviteUserToHipchat(personalTokenHipChatAPI, userFullNameB, userEmailB, userTitleOption)).thenReturn(Result.success(inviteUserResult));

        Response response = rest.inviteUsers(servletRequest, null, usernameStringSet);

        // verify that there is only one invitation
        verify(hipChatUserManager, times(1)).inviteUserToHipchat(eq(personalTokenHipChatAPI), eq(userFullNameA), eq(userEmailA), eq(userTitleOption));
        // times(0) asserts B was never sent to HipChat, even though a success stub exists for B's
        // arguments.
        verify(hipChatUserManager, times(0)).inviteUserToHipchat(eq(personalTokenHipChatAPI), eq(userFullNameB), eq(userEmailB), eq(userTitleOption));
        verify(hipChatUserManager, times(1)).inviteUserToHipchat(eq(personalTokenHipChatAPI), anyString(), anyString(), eq(userTitleOption));
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus());
        // A successful invitation is expected to carry an empty error message, not null.
        assertErrorMessage(response, usernameA, "");
        assertErrorMessage(response, usernameB, USER_NO_EMAIL_ERROR_MESSAGE);
    }

    /**
     * Casts the response body to InvitationsResult, which throws ClassCastException if the
     * resource returned another type, then requires a result for the given user and compares its
     * error text.
     */
    private void assertErrorMessage(final Response response, final String username, final String expectedErrorMessage) {
        final InvitationsResult invitationsResult = (InvitationsResult) response.getEntity();
        final InvitationResult invitationResult = findResult(invitationsResult, username);
        assertNotNull(invitationResult);
        final String actualErrorMessage = invitationResult.getErrorMessage();
        assertEquals(expectedErrorMessage, actualErrorMessage);
    }

    /**
     * Linear scan of the result set by exact username match; returns null when the entity, its
     * set, or a matching entry is missing, which the caller turns into an assertNotNull failure.
     */
    private InvitationResult findResult(final InvitationsResult invitationsResult, final String username) {
        if (invitationsResult == null) {
            return null;
        }
        final Set<InvitationResult> resultSet = invitationsResult.getResultSet();
        if (resultSet == null) {
            return null;
        }
        for (final InvitationResult invitationResult : resultSet) {
            if (invitationResult.getUserName().equals(username)) {
                return invitationResult;
            }
        }
        return null;
    }

    /**
     * Default invitee for tests whose outcome does not depend on the invitee's details, such as
     * the early-rejection cases.
     */
    private void setUpUser() {
        setUpUser("some-user-name", "Some One", "some@one.com", userProfileA);
    }

    /**
     * Stubs name, email and username on the given profile and makes userManager return it for that
     * username; a name never set up resolves to the mock default of null.
     */
    private void setUpUser(final String username, final String userFullName, final String userEmail, final UserProfile userProfile) {
        when(userProfile.getFullName()).thenReturn(userFullName);
        when(userProfile.getEmail()).thenReturn(userEmail);
        when(userProfile.getUsername()).thenReturn(username);
        when(userManager.getUserProfile(username)).thenReturn(userProfile);
    }
}
