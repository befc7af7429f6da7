/*
 * Tests the token refresh service for add-on, system-user and personal HipChat tokens. Mockito
 * injects mocked link and user managers, cluster locks, a routes provider and ActiveObjects. setUp
 * gives the link and user entities existing tokens whose expiry lies past the service's buffer, so
 * by default the stored token is returned unchanged. A test forces a refresh by setting an expiry
 * to the epoch, and then expects the token from the stubbed session service. Every session-service
 * path returns the same already-completed promise holding NEW_TOKEN. The nested lock and Answer
 * helpers use a real ReentrantLock, an atomically swapped expiry date and a call counter.
 */
package com.atlassian.plugins.hipchat.token;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.compat.ClusterLock;
import com.atlassian.beehive.compat.ClusterLockService;
import com.atlassian.beehive.compat.ClusterLockServiceFactory;
import com.atlassian.fugue.Option;
import com.atlassian.hipchat.api.HipChatAPI;
import com.atlassian.hipchat.api.HipChatRoutesProvider;
import com.atlassian.hipchat.api.HipChatScope;
import com.atlassian.hipchat.api.HipChatToken;
import com.atlassian.hipchat.api.HipChatTokenReference;
import com.atlassian.hipchat.api.Result;
import com.atlassian.hipchat.api.connect.descriptor.ConnectDescriptor;
import com.atlassian.hipchat.api.session.GenerateTokenResult;
import com.atlassian.hipchat.api.session.SessionService;
import com.atlassian.plugins.hipchat.ao.AOHipChatLink;
import com.atlassian.plugins.hipchat.ao.AOHipChatUser;
import com.atlassian.plugins.hipchat.ao.InternalHipChatLink;
import com.atlassian.plugins.hipchat.api.HipChatDarkFeatureService;
import com.atlassian.plugins.hipchat.api.HipChatLinkId;
import com.atlassian.plugins.hipchat.api.client.HipChatClientProvider;
import com.atlassian.plugins.hipchat.api.link.ConnectDescriptorLoader;
import com.atlassian.plugins.hipchat.link.HipChatAOLinkManager;
import com.atlassian.plugins.hipchat.user.HipChatAOUserManager;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

import static com.atlassian.fugue.Option.option;
import static junit.framework.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class DefaultHipChatTokenRefreshServiceTest
{
    private static final int LINK_ID = 1;
    private static final HipChatLinkId HIP_CHAT_LINK_ID = new HipChatLinkId(LINK_ID);
    private static final String OAUTH_ID = "oauth-id-1234";
    private static final String SECRET_KEY = "secret-key-1234";
    private static final String HTTP_API_URL = "http://api-url";
    private static final String NEW_TOKEN = "new-token";
    private static final String EXISTING_TOKEN = "old-token";

    /**
     * Returned both by the stored user entity and by every generated token result, and it is also
     * the only refresh code for which generateRefreshToken is stubbed.
     */
    private static final String REFRESH_CODE = "refresh-token";

    private static final UserKey USER_KEY = new UserKey("user-key");
    private static final String SYSTEM_USER_NAME = "system-user-name";
    private static final String SYSTEM_USER_PASSWORD = "system-user-password";

    /**
     * Margin in milliseconds: 100000 ms, or 100 seconds, past the expiry buffer.
     */
    private static final int TIME_BUFFER = 100000;
    /**
     * The epoch date; it lies far before now minus the buffer, so the service always treats it as
     * expired.
     */
    private static final Date EXISTING_DATE = new Date(0L);

    /**
     * Computed once at class load as now + buffer + 100 s, so tests that keep this expiry see a
     * non-expired token as long as they run within those 100 seconds.
     */
    private static final Date EXPIRY_DATE = new Date(System.currentTimeMillis() + DefaultHipChatTokenRefreshService.EXPIRE_TIME_BUFFER_MILLIS + TIME_BUFFER);

    private static final int TIMES = 200;
    /**
     * 200 / 20 = 10 worker threads for the shared fixed pool.
     */
    private static final int NUM_THREADS = TIMES / 20;
    private static final ExecutorService exe = Executors.newFixedThreadPool(NUM_THREADS);

    @InjectMocks
    private DefaultHipChatTokenRefreshService service;

    @Mock
    private ClusterLockServiceFactory mockClusterLockServiceFactory;

    @Mock
    private ClusterLockService mockClusterLockService;

    @Mock
    private HipChatAOLinkManager mockHipChatAOLinkManager;

    @Mock
    private HipChatClientProvider mockClientFactory;

    @Mock
    private HipChatRoutesProvider mockRoutesProvider;

    @Mock
    private HipChatAOUserManager mockHipChatAOUserManager;

    @Mock
    private ClusterLock mockClusterLock;

    @Mock
    private AOHipChatLink mockAOLink;

    @Mock
    private AOHipChatUser mockAOHipChatUser;

    @Mock
    private HipChatRoutesProvider.Routes<HipChatAPI.TokenType.CustomToken> mockRoutes;

    @Mock
    private SessionService mockSessionService;

    @Mock
    private GenerateTokenResult mockGenerateTokenResult;

    /**
     * Not a Mockito mock: setUp builds it as a real promise from an immediate future, so claim()
     * returns at once.
     */
    private Promise<Result<GenerateTokenResult>> mockTokenResultPromise;

    @Mock
    private HipChatDarkFeatureService hipChatDarkFeatureService;

    @Mock
    private ConnectDescriptorLoader connectDescriptorLoader;

    @Mock
    private ConnectDescriptor connectDescriptor;

    @Mock
    private ActiveObjects ao;

    @Before
    public void setUp() throws Exception
    {
        when(mockHipChatAOLinkManager.getLinkById(HIP_CHAT_LINK_ID)).thenReturn(Option.some(mockAOLink));
        when(mockHipChatAOUserManager.getByUserKey(USER_KEY)).thenReturn(Option.some(mockAOHipChatUser));
        // Every cluster lock acquisition succeeds immediately, so tests never wait on or fail to
        // get a lock.
        when(mockClusterLock.tryLock(anyLong(), any(TimeUnit.class))).thenReturn(true);
        // Any routes request returns the same routes mock, which the makeSessionService stub below
        // matches with eq.
        when(mockRoutesProvider.routes(any(String.class), any(HipChatTokenReference.class))).thenReturn(mockRoutes);

        // link mocks
        when(mockAOLink.getOAuthId()).thenReturn(OAUTH_ID);
        when(mockAOLink.getSecretKey()).thenReturn(SECRET_KEY);
        when(mockAOLink.getApiUrl()).thenReturn(HTTP_API_URL);
        when(mockAOLink.getToken()).thenReturn(EXISTING_TOKEN);
        when(mockAOLink.getSystemUserToken()).thenReturn(EXISTING_TOKEN);
        when(mockAOLink.getSystemUser()).thenReturn(SYSTEM_USER_NAME);
        when(mockAOLink.getSystemPassword()).thenReturn(SYSTEM_USER_PASSWORD);
        when(mockAOLink.getAddonTokenExpiry()).thenReturn(EXPIRY_DATE);
        when(mockAOLink.getSystemTokenExpiry()).thenReturn(EXPIRY_DATE);
        // The entity's ID must match LINK_ID so that lookups by HipChatLinkId resolve back to this
        // same mock link.
        when(mockAOLink.getID()).thenReturn(LINK_ID);

        // user mocks
        when(mockAOHipChatUser.getHipChatLink()).thenReturn(mockAOLink);
        when(mockAOHipChatUser.getUserToken()).thenReturn(EXISTING_TOKEN);
        when(mockAOHipChatUser.getRefreshCode()).thenReturn(REFRESH_CODE);
        when(mockAOHipChatUser.getUserTokenExpiry()).thenReturn(EXPIRY_DATE);
        when(mockAOHipChatUser.getUserKey()).thenReturn(USER_KEY.getStringValue());

        when(mockHipChatAOLinkManager.makeSessionService(eq(mockAOLink), eq(mockRoutes))).thenReturn(mockSessionService);
        when(mockHipChatAOLinkManager.getLinkById(eq(new HipChatLinkId(LINK_ID)))).thenReturn(Option.some(mockAOLink));

        // Wraps a completed successful Result so every token generation finishes synchronously on
        // the test thread.
        mockTokenResultPromise = Promises.forFuture(Futures.immediateFuture(Result.success(mockGenerateTokenResult)));

        // session mocks
        when(mockSessionService.generateClientCredentialsToken(Matchers.<HipChatScope>anyVararg())).thenReturn(mockTokenResultPromise);
        // Only the exact system-user name and password are matched; other credentials get
        // Mockito's default null.
        when(mockSessionService.generatePasswordToken(
            eq(SYSTEM_USER_NAME), eq(SYSTEM_USER_PASSWORD),
            Matchers.<HipChatScope>anyVararg()
        )).thenReturn(mockTokenResultPromise);

        when(mockSessionService.generateRefreshToken(REFRESH_CODE)).thenReturn(mockTokenResultPromise);

        // token result mocks
        when(mockGenerateTokenResult.getExpiresIn()).thenReturn(1000L);
        when(mockGenerateTokenResult.getRefreshToken()).thenReturn(REFRESH_CODE);
        when(mockGenerateTokenResult.getAccessToken()).thenReturn(NEW_TOKEN);

        when(hipChatDarkFeatureService.isHipChatSystemUserEnabled()).thenReturn(true);

        // Runs the transaction callback inline on the calling thread and returns its result, so
        // persistence code runs as if it were in a real transaction.
        when(ao.executeInTransaction(any(TransactionCallback.class))).thenAnswer(new Answer<Object>()
        {
            @Override
            public Object answer(final InvocationOnMock invocation) throws Throwable
            {
                final TransactionCallback callback = (TransactionCallback) invocation.getArguments()[0];
                return callback.doInTransaction();
            }
        });

        // connect descriptor mocks
        final ImmutableSet<HipChatScope> scopes = Sets.immutableEnumSet(HipChatScope.AdminRoom);
        when(connectDescriptor.getScopes()).thenReturn(scopes);
    }

    @Test
    public void testAddonTokenIsExpired() throws Exception
    {
        when(mockAOLink.getAddonTokenExpiry()).thenReturn(new Date(0));
        // Loading the connect descriptor is stubbed only in this test, the one that refreshes the
        // add-on token.
        when(connectDescriptorLoader.loadConnectDescriptor(any(HipChatLinkId.class))).thenReturn(option(connectDescriptor));

        final HipChatTokenReference tokenReference = service.refreshableAddonToken(mockAOLink);
        // get() yields the token promise and claim() waits for it; the refreshed value must be
        // NEW_TOKEN, not the stored one.
        assertEquals(tokenReference.get().claim().getToken(), NEW_TOKEN);
    }

    @Test
    public void testAddonTokenIsNotExpired() throws Exception
    {
        final HipChatTokenReference tokenReference = service.refreshableAddonToken(mockAOLink);
        // With the default expiry still outside the buffer, no refresh happens and the stored
        // token comes back.
        assertEquals(tokenReference.get().claim().getToken(), EXISTING_TOKEN);
    }

    @Test
    public void testSystemTokenIsExpired() throws Exception
    {
        when(mockAOLink.getSystemTokenExpiry()).thenReturn(new Date(0));

        final HipChatTokenReference tokenReference = service.refreshableSystemUserToken(mockAOLink);
        assertEquals(tokenReference.get().claim().getToken(), NEW_TOKEN);
    }

    @Test
    public void testSystemTokenIsNotExpired() throws Exception
    {
        final HipChatTokenReference tokenReference = service.refreshableSystemUserToken(mockAOLink);
        assertEquals(tokenReference.get().claim().getToken(), EXISTING_TOKEN);
    }

    @Test
    public void testPersonalTokenIsExpired() throws Exception
    {
        when(mockAOHipChatUser.getUserTokenExpiry()).thenReturn(new Date(0));

        final Option<HipChatTokenReference> tokenReference = service.refreshablePersonalToken(USER_KEY);
        // The outer get unwraps the Option returned for the user key, and the inner get gives the
        // promise to claim.
        assertEquals(tokenReference.get().get().claim().getToken(), NEW_TOKEN);
    }

    @Test
    public void testPersonalTokenIsNotExpired() throws Exception
    {
        final Option<HipChatTokenReference> tokenReference = service.refreshablePersonalToken(USER_KEY);
        assertEquals(tokenReference.get().get().claim().getToken(), EXISTING_TOKEN);
    }

    @Test
    public void testTokenExpiryLogicCorrect()
    {
        // The buffer must exceed one minute, or the plus/minus one-minute probes below would land
        // on the wrong side of now.
        assertTrue(TimeUnit.MILLISECONDS.toMinutes(DefaultHipChatTokenRefreshService.EXPIRE_TIME_BUFFER_MILLIS) > 1);
        // now + buffer + 1 min lies outside the buffer and is not expired, while now + buffer - 1
        // min lies inside it and is expired.
        assertFalse(service.isExpired(new DateTime().plusMillis((int) DefaultHipChatTokenRefreshService.EXPIRE_TIME_BUFFER_MILLIS).plusMinutes(1).toDate()));
        assertTrue(service.isExpired(new DateTime().plusMillis((int) DefaultHipChatTokenRefreshService.EXPIRE_TIME_BUFFER_MILLIS).minusMinutes(1).toDate()));
        // A token expiring now, or any time in the past, counts as expired.
        assertTrue(service.isExpired(new DateTime().toDate()));

        // The buffer is cast to int for Joda's plusMillis/minusMillis, so it must stay under
        // Integer.MAX_VALUE milliseconds.
        assertTrue(service.isExpired(new DateTime().minusMillis((int) DefaultHipChatTokenRefreshService.EXPIRE_TIME_BUFFER_MILLIS).plusMinutes(1).toDate()));
        assertTrue(service.isExpired(new DateTime().minusMillis((int) DefaultHipChatTokenRefreshService.EXPIRE_TIME_BUFFER_MILLIS).minusMinutes(1).toDate()));
    }

    /**
     * Cluster lock backed by a local ReentrantLock, so callers in one JVM really block one
     * another; condition objects are not offered.
     */
    private static class FakeClusterLock implements ClusterLock
    {
        private final ReentrantLock lockDelegate;

        private FakeClusterLock(final ReentrantLock lockDelegate)
        {
            this.lockDelegate = lockDelegate;
        }

        @Override
        public void lock()
        {
            lockDelegate.lock();
        }

        @Override
        public void lockInterruptibly() throws InterruptedException
        {
            lockDelegate.lockInterruptibly();
        }

        @Override
        public boolean tryLock()
        {
            return lockDelegate.tryLock();
        }

        @Override
        public boolean tryLock(final long timeout, final TimeUnit unit) throws InterruptedException
        {
            return lockDelegate.tryLock(timeout, unit);
        }

        @Override
        public void unlock()
        {
            lockDelegate.unlock();
        }

        @Nonnull
        @Override
        public Condition newCondition()
        {
            throw new UnsupportedOperationException("not supported");
        }
    }

    /**
     * Mockito answer that returns an expiry date held in an AtomicReference, so a change made on
     * one thread is seen by calls on other threads.
     */
    private static class AtomicDateAnswer implements Answer<Date>
    {
        private final AtomicReference<Date> date = new AtomicReference<Date>();

        public AtomicDateAnswer()
        {
            // Starts at the epoch date, which reads as expired until update() is called.
            date.set(EXISTING_DATE);
        }

        @Override
        public Date answer(final InvocationOnMock invocation) throws Throwable
        {
            return date.get();
        }

        /**
         * Switches every later answer to the far-future EXPIRY_DATE, which reads as a fresh token.
         */
        public void update()
        {
            date.set(EXPIRY_DATE);
        }
    }

    /**
     * Inner (non-static) class because it returns the test instance's mockTokenResultPromise.
     */
    private class TokenRefreshAnswer implements Answer<Object>
    {
        private final AtomicDateAnswer answer;
        private final AtomicInteger invocationCount = new AtomicInteger(0);

        public TokenRefreshAnswer(final AtomicDateAnswer answer)
        {
            this.answer = answer;
        }

        @Override
        public Object answer(final InvocationOnMock invocation) throws Throwable
        {
            // The date is switched before the count is incremented and the promise is returned, so
            // any later expiry read sees a fresh token.
            answer.update();
            invocationCount.incrementAndGet();
            return mockTokenResultPromise;
        }

        /**
         * Number of token generations answered so far, read from the atomic counter.
         */
        public int invocationCount() {return invocationCount.get();}
    }
}
