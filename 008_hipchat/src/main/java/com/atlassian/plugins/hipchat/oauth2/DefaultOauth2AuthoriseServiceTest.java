/*
 * Tests the OAuth2 round trip of DefaultOauth2AuthoriseService. Every collaborator is mocked
 * except the cache: the factory from VCacheTestHelper is shared by the service and a
 * HipChatSessionStorage, so the test can read the tenant session the service writes. beginOauth2
 * must return the generated authorise URI and store the redirect path, query and fragment.
 * completeOauth2 exchanges the code for a token, reads the session owner, maps the user, clears
 * the stored redirect and returns a URI built on SELF. The stubs are chained by shared constants:
 * code, then token, then session owner, then user id.
 */
package com.atlassian.plugins.hipchat.oauth2;

import com.atlassian.fugue.Option;
import com.atlassian.hipchat.api.HipChatScope;
import com.atlassian.hipchat.api.Result;
import com.atlassian.hipchat.api.session.GenerateTokenResult;
import com.atlassian.hipchat.api.session.SessionResult;
import com.atlassian.hipchat.api.users.User;
import com.atlassian.hipchat.api.users.UserService;
import com.atlassian.plugins.hipchat.ao.AOHipChatUser;
import com.atlassian.plugins.hipchat.api.CallbackType;
import com.atlassian.plugins.hipchat.api.HipChatLink;
import com.atlassian.plugins.hipchat.api.HipChatLinkId;
import com.atlassian.plugins.hipchat.api.HipChatUserId;
import com.atlassian.plugins.hipchat.api.oauth2.Oauth2BeginData;
import com.atlassian.plugins.hipchat.api.oauth2.Oauth2CompleteData;
import com.atlassian.plugins.hipchat.api.routes.HipChatRoutesProvider;
import com.atlassian.plugins.hipchat.descriptor.HipChatScopesManager;
import com.atlassian.plugins.hipchat.link.HipChatLinkManager;
import com.atlassian.plugins.hipchat.sharedutil.HipChatSessionStorage;
import com.atlassian.plugins.hipchat.user.HipChatAOUserManager;
import com.atlassian.plugins.hipchat.user.HipChatUserMapper;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.usersettings.UserSettingsService;
import com.atlassian.util.concurrent.Promises;
import com.atlassian.vcache.VCacheFactory;
import com.atlassian.vcache.internal.test.utils.VCacheTestHelper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnit44Runner;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.anyVararg;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnit44Runner.class)
public class DefaultOauth2AuthoriseServiceTest {
    public static final HipChatLinkId HIP_CHAT_LINK_ID = new HipChatLinkId(12345);
    /**
     * The user id carries HIP_CHAT_LINK_ID, the same id the link mock returns. This lets the id
     * the service builds equal this value in the mapHipChatUser stub.
     */
    public static final HipChatUserId HIP_CHAT_USER_ID = new HipChatUserId("hipchat-user-id", HIP_CHAT_LINK_ID);
    /**
     * This must equal what mockUser.getName() returns, because mapHipChatUser is stubbed with this
     * exact name.
     */
    public static final String HIPCHAT_USERNAME = "Bacon Man";

    private static final URI OAUTH2_URI = URI.create("https://hipchat_base_uri/oauth2/");
    private static final URI BEGIN_OAUTH2_URI = URI.create("http://confluence:8080/confluence/oauth2/begin");
    private static final URI COMPLETE_OAUTH2_URI = URI.create("http://confluence:8080/confluence/oauth2/complete");
    private static final UserKey USER_KEY = new UserKey("confluence-user-key");
    /**
     * Only this code is stubbed for generateOauth2Token. Any other code gets Mockito's default
     * answer instead of the token promise.
     */
    private static final String CODE = "abcdefg";
    private static final URI SELF = URI.create("http://confluence:8080/confluence/");
    /**
     * Ties the token mock to the getSession stub: the service must pass the token's access token
     * to look up the session.
     */
    private static final String ACCESS_TOKEN = "access-token";
    /**
     * Passed to beginOauth2. No assertion in these tests depends on its value.
     */
    private static final String XSRF_TOKEN = "TOKEN";

    @Mock
    private HipChatRoutesProvider mockHipChatRoutesProvider;
    @Mock
    private HipChatUserMapper mockHipChatUserMapper;
    @Mock
    private HipChatLinkManager mockHipChatLinkManager;
    @Mock
    private UserSettingsService userSettingsService;
    /**
     * Deep stubs let setUp stub chains like getAddonApi().sessions().generateOauth2Uri(...) in one
     * expression.
     */
    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private HipChatLink mockHipChatLink;
    @Mock
    private GenerateTokenResult mockOauth2Token;
    /**
     * Deep stubs allow getOwner().getId() to be stubbed without a separate owner mock.
     */
    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private SessionResult mockSessionResult;
    @Mock
    private AOHipChatUser mockAoHipChatUser;
    @Mock
    private I18nResolver mockI18nResolver;
    @Mock
    private UserService mockUserService;
    @Mock
    private HipChatScopesManager hipChatScopesManager;
    @Mock
    private User mockUser;

    private URI relativeRedirect = URI.create("/relative/redirect");
    private String redirectQuery = "cheese=bacon&chocolate=nice";
    private MockHttpServletRequest mockServletRequest;
    private DefaultOauth2AuthoriseService defaultOauth2AuthoriseService;
    @Mock
    private HipChatAOUserManager mockHipChatAOUserManager;
    private VCacheFactory vCacheFactory;
    /**
     * Built on the same cache factory as the service, so the tenant session read in assertions is
     * the one the service wrote.
     */
    private HipChatSessionStorage sessionStorage;

    @Before
    public void setUp() throws Exception {
        vCacheFactory = VCacheTestHelper.getFactory();
        sessionStorage = new HipChatSessionStorage(vCacheFactory);
        mockServletRequest = new MockHttpServletRequest();
        defaultOauth2AuthoriseService = new DefaultOauth2AuthoriseService(
                mockHipChatLinkManager,
                mockHipChatUserMapper,
                mockHipChatAOUserManager,
                mockHipChatRoutesProvider,
                userSettingsService,
                mockI18nResolver,
                hipChatScopesManager,
                vCacheFactory);

        // Only the Oauth2 callback type is mapped, to COMPLETE_OAUTH2_URI.
        when(mockHipChatRoutesProvider.oauth2Callbacks()).thenReturn(ImmutableMap.<CallbackType, URI>of(CallbackType.Oauth2, COMPLETE_OAUTH2_URI));
        // SELF is the base that completeOauth2's returned redirect is built from in every test
        // below.
        when(mockHipChatRoutesProvider.self()).thenReturn(SELF);
        when(mockHipChatLinkManager.getDefaultLink()).thenReturn(Option.some(mockHipChatLink));
        when(mockHipChatLink.getId()).thenReturn(HIP_CHAT_LINK_ID);

        // Exact-argument stub: the confluence user key, the owner-derived user id, the looked-up
        // name, the default link, the token wrapped in Option.some, and an empty set. If the
        // service passes anything else, the call gets Mockito's default answer instead of
        // Option.some(mockAoHipChatUser).
        when(mockHipChatUserMapper.mapHipChatUser(USER_KEY, HIP_CHAT_USER_ID, HIPCHAT_USERNAME, mockHipChatLink, Option.some(mockOauth2Token), Sets.newHashSet())).thenReturn(Option.some(mockAoHipChatUser));

        // The matchers accept any callback, string and varargs, so beginOauth2 always receives
        // OAUTH2_URI whatever state or scopes it sends.
        when(mockHipChatLink.getAddonApi().sessions().generateOauth2Uri(any(URI.class), any(String.class), anyVararg())).thenReturn(OAUTH2_URI);
        // Matches only CODE with an empty scope array. The promise wraps an already completed
        // future, so waiting on it returns straight away.
        when(mockHipChatLink.getAddonApi().sessions().generateOauth2Token(CODE, new HipChatScope[]{})).thenReturn(Promises.forFuture(Futures.immediateFuture(Result.success(mockOauth2Token))));
        // The session is found only by ACCESS_TOKEN, which is what
        // mockOauth2Token.getAccessToken() returns.
        when(mockHipChatLink.getAddonApi().sessions().getSession(ACCESS_TOKEN)).thenReturn(Promises.forFuture(Futures.immediateFuture(Result.success(mockSessionResult))));
        when(mockHipChatLink.getAddonApi().users()).thenReturn(mockUserService);

        // Any user id returns mockUser, so the name lookup succeeds whatever id the service
        // derives.
        when(mockUserService.getUser(anyString())).thenReturn(Promises.forFuture(Futures.immediateFuture(Result.success(mockUser))));

        when(mockUser.getName()).thenReturn(HIPCHAT_USERNAME);

        when(mockOauth2Token.getAccessToken()).thenReturn(ACCESS_TOKEN);
        // The owner id is the entity form of HIP_CHAT_USER_ID, which gives the service the id the
        // mapper stub expects.
        when(mockSessionResult.getOwner().getId()).thenReturn(HIP_CHAT_USER_ID.asEntityId());

        // Gives the i18n key a value so that any lookup of it during the flow yields text instead
        // of null.
        when(mockI18nResolver.getText("hipchat.user.unknown")).thenReturn("Unknown");
    }

    @Test
    public void testOauth2Flow() throws Exception {
        // No query and an empty fragment, so the only thing stored for the final redirect is the
        // path.
        Result<URI> begin = defaultOauth2AuthoriseService.beginOauth2(new Oauth2BeginData(mockServletRequest, relativeRedirect, null, ""), XSRF_TOKEN);

        assertTrue(begin.isSuccess());
        assertEquals(OAUTH2_URI, begin.success());
        // The redirect is stored as the string form of the relative URI, "/relative/redirect".
        assertEquals(String.valueOf(relativeRedirect), sessionStorage.getTenantSession().getOauth2Redirect());

        Result<URI> complete = defaultOauth2AuthoriseService.completeOauth2(new Oauth2CompleteData(CODE, mockServletRequest, USER_KEY));

        assertTrue(complete.isSuccess());
        assertNull(sessionStorage.getTenantSession().getOauth2Redirect());
        assertEquals(UriBuilder.fromUri(SELF).path(String.valueOf(relativeRedirect)).build(), complete.success());
    }

    @Test
    public void testOauth2FlowWithQuery() throws Exception {
        Result<URI> begin = defaultOauth2AuthoriseService.beginOauth2(new Oauth2BeginData(mockServletRequest, relativeRedirect, redirectQuery, ""), XSRF_TOKEN);

        assertTrue(begin.isSuccess());
        assertEquals(OAUTH2_URI, begin.success());
        assertEquals(String.valueOf(relativeRedirect), sessionStorage.getTenantSession().getOauth2Redirect());
        // The query is stored separately from the path, unchanged as
        // "cheese=bacon&chocolate=nice".
        assertEquals(redirectQuery, sessionStorage.getTenantSession().getOauth2RedirectQuery());

        Result<URI> complete = defaultOauth2AuthoriseService.completeOauth2(new Oauth2CompleteData(CODE, mockServletRequest, USER_KEY));

        assertTrue(complete.isSuccess());
        assertNull(sessionStorage.getTenantSession().getOauth2Redirect());
        assertEquals(UriBuilder.fromUri(SELF).path(String.valueOf(relativeRedirect)).replaceQuery(redirectQuery).build(), complete.success());
    }

    @Test
    public void testOauth2FlowWithFragment() throws Exception {
        String redirectFragment = "choose-room";
        Oauth2BeginData oauth2BeginData = new Oauth2BeginData(mockServletRequest, relativeRedirect, redirectQuery, redirectFragment);
        Result<URI> begin = defaultOauth2AuthoriseService.beginOauth2(oauth2BeginData, XSRF_TOKEN);

        assertTrue(begin.isSuccess());
        assertEquals(OAUTH2_URI, begin.success());
        assertEquals(String.valueOf(relativeRedirect), sessionStorage.getTenantSession().getOauth2Redirect());
        assertEquals(redirectQuery, sessionStorage.getTenantSession().getOauth2RedirectQuery());
        // The fragment is stored on its own, without a leading '#'.
        assertEquals(redirectFragment, sessionStorage.getTenantSession().getOauth2RedirectFragment());

        Result<URI> complete = defaultOauth2AuthoriseService.completeOauth2(new Oauth2CompleteData(CODE, mockServletRequest, USER_KEY));

        assertTrue(complete.isSuccess());
        assertNull(sessionStorage.getTenantSession().getOauth2Redirect());

        URI expectedURI = UriBuilder.fromUri(SELF).fragment(redirectFragment).path(String.valueOf(relativeRedirect)).replaceQuery(redirectQuery).build();
        assertEquals(expectedURI, complete.success());
    }

}
