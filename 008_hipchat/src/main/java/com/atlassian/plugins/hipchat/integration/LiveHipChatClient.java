/*
 * Polls a live HipChat server for a private or room message whose text contains every given
 * substring, for use by integration tests. Each public wait method wraps a history fetch (75 most
 * recent items, 3 second promise wait) in a Supplier. That fetch goes through
 * callHipChatWithRateLimitHandling, which retries on HTTP 429, and waitForMessageContaining calls
 * the supplier every 3 seconds until it finds a match or the capped timeout ends. A match is
 * returned as Right, and an AssertionError raised while waiting is returned as Left. The user and
 * room services share one Jersey client and one set of routes, and mocking requests are refused.
 */
package com.atlassian.plugins.hipchat.integration;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Iterables;
import com.atlassian.fugue.Option;
import com.atlassian.hipchat.api.DefaultClientResponseMapper;
import com.atlassian.hipchat.api.DefaultHipChatRoutesProvider;
import com.atlassian.hipchat.api.HipChatAPI;
import com.atlassian.hipchat.api.HipChatRoutesProvider;
import com.atlassian.hipchat.api.ResourceError;
import com.atlassian.hipchat.api.Result;
import com.atlassian.hipchat.api.rooms.RoomService;
import com.atlassian.hipchat.api.rooms.impl.DefaultRoomService;
import com.atlassian.hipchat.api.users.DefaultUserService;
import com.atlassian.hipchat.api.users.RecentHistoryResult;
import com.atlassian.hipchat.api.users.UserService;
import com.atlassian.plugins.hipchat.api.client.DefaultHipChatClientProvider;
import com.atlassian.plugins.hipchat.api.client.RateLimitStateService;
import com.atlassian.plugins.hipchat.token.SimpleHipChatTokenReference;
import com.atlassian.util.concurrent.Promise;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.Client;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveHipChatClient implements HipChatClient
{
    /**
     * HTTP 429 Too Many Requests; only this status leads to a retry in
     * callHipChatWithRateLimitHandling, and any other error status ends the call at once.
     */
    private static final int TOO_MANY_REQUESTS_STATUS_CODE = 429;

    //30 minutes timeout period for handling rate limits
    private static final long RATE_LIMIT_TIMEOUT_MILLISECONDS = TimeUnit.MINUTES.toMillis(30);

    //5 minutes delay to retry a HipChat call that has been rate limited
    private static final long RATE_LIMIT_ERROR_RETRY_DELAY_MILLISECONDS = TimeUnit.MINUTES.toMillis(5);

    private UserService userService;
    private RoomService roomService;
    private Logger logger = LoggerFactory.getLogger(LiveHipChatClient.class);
    /**
     * User whose private chat history waitForPrivateMessageContaining reads.
     */
    private String hipchatUserId;

    public LiveHipChatClient(String hipChatUserToken, String hipChatBaseUrl, String hipchatUserId, RateLimitStateService rateLimitStateService)
    {
        final SimpleHipChatTokenReference authToken = SimpleHipChatTokenReference.token(hipChatUserToken);

        // Both services below reuse this single client together with the routes built from the
        // base URL and token.
        final Client client = new DefaultHipChatClientProvider(rateLimitStateService).get();
        final DefaultHipChatRoutesProvider routesProvider = new DefaultHipChatRoutesProvider(null);
        final HipChatRoutesProvider.Routes<HipChatAPI.TokenType.CustomToken> routes = routesProvider.routes(hipChatBaseUrl, authToken);
        userService = new DefaultUserService(client, routes, new DefaultClientResponseMapper());
        roomService = new DefaultRoomService(routes, client, new DefaultClientResponseMapper());
        this.hipchatUserId = hipchatUserId;
    }

    @Override
    public Either<AssertionError, String> waitForPrivateMessageContaining(final String... pattern)
    {
        // Defaults to 30 seconds; waitForMessageContaining fetches every 3 seconds within that
        // window.
        return waitForPrivateMessageContaining(30, TimeUnit.SECONDS, pattern);
    }

    @Override
    public Either<AssertionError, String> waitForPrivateMessageContaining(final long timeout, final TimeUnit unit, final String... pattern)
    {
        try
        {
            // A match becomes Right; an AssertionError thrown while waiting is caught below and
            // returned as Left instead of propagating.
            return Either.<AssertionError, String>right(waitForMessageContaining(
                    new Supplier<Result<RecentHistoryResult>>()
                    {
                        @Override
                        public Result<RecentHistoryResult> get()
                        {
                            try
                            {
                                return callHipChatWithRateLimitHandling(new Callable<Result<RecentHistoryResult>>()
                                {
                                    @Override
                                    public Result<RecentHistoryResult> call() throws Exception
                                    {
                                        // Asks for the 75 most recent items of the user's history
                                        // and leaves the other two options unset.
                                        Promise<Result<RecentHistoryResult>> roomHistoryPromise = userService.viewRecentHistory(
                                                hipchatUserId,
                                                Option.some(75),
                                                Option.<String>none(),
                                                Option.<Boolean>none());
                                        // Blocks at most 3 seconds for the response; a timeout or
                                        // other exception reaches the catch below as a Result
                                        // error, so the poll loop records it and tries again.
                                        return roomHistoryPromise.get(3, TimeUnit.SECONDS);
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                // Logged on every failed fetch, not only when the wait finally
                                // fails.
                                logger.error("Failed to get private chat history.", e);
                                return Result.error(e);
                            }
                        }
                    },
                    timeout,
                    unit,
                    pattern));
        }
        catch (AssertionError ae)
        {
            return Either.<AssertionError, String>left(ae);
        }
    }

    @Override
    public Either<AssertionError, String> waitForRoomMessageContaining(final String roomNameOrId, final String... pattern)
    {
        // Searching without an expectation means the patterns are expected to be present.
        return  waitForRoomMessageContaining(RoomHistorySearchResultExpectation.EXPECT_IN_ROOM_HISTORY, roomNameOrId, pattern);
    }

    @Override
    public Either<AssertionError, String> waitForRoomMessageContaining(RoomHistorySearchResultExpectation roomHistorySearchResultExpectation, final String roomNameOrId, final String... pattern)
    {
        // Same 30 second default as the private message search.
        return waitForRoomMessageContaining(roomHistorySearchResultExpectation, roomNameOrId, 30, TimeUnit.SECONDS, pattern);
    }

    @Override
    public Either<AssertionError, String> waitForRoomMessageContaining(final String roomNameOrId, final long timeout, final TimeUnit unit, final String... pattern)
    {
        return waitForRoomMessageContaining(RoomHistorySearchResultExpectation.EXPECT_IN_ROOM_HISTORY, roomNameOrId, timeout, unit, pattern);
    }

    /**
     * The expectation only chooses the log level when a fetch fails; the polling and the failure
     * on timeout are the same either way.
     */
    private Either<AssertionError, String> waitForRoomMessageContaining(final RoomHistorySearchResultExpectation roomHistorySearchResultExpectation, final String roomNameOrId, final long timeout, final TimeUnit unit, final String... pattern)
    {

        try
        {
            return Either.<AssertionError, String>right(waitForMessageContaining(
                    new Supplier<Result<RecentHistoryResult>>()
                    {
                        @Override
                        public Result<RecentHistoryResult> get()
                        {
                            try
                            {
                                return callHipChatWithRateLimitHandling(new Callable<Result<RecentHistoryResult>>()
                                {
                                    @Override
                                    public Result<RecentHistoryResult> call() throws Exception
                                    {
                                        Promise<Result<RecentHistoryResult>> roomHistoryPromise = roomService.viewRecentHistory(
                                                roomNameOrId,
                                                Option.some(75),
                                                Option.<String>none(),
                                                Option.<Boolean>none());
                                        return roomHistoryPromise.get(3, TimeUnit.SECONDS);
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                // When the caller expects the patterns to be absent, a failed
                                // fetch is logged at info level rather than as an error.
                                if (roomHistorySearchResultExpectation == RoomHistorySearchResultExpectation.EXPECT_IN_ROOM_HISTORY)
                                {
                                    logger.error("Failed to find specified patterns " + Arrays.toString(pattern) + " in room history.", e);
                                }
                                else
                                {
                                    logger.info("Did not find specified patterns " + Arrays.toString(pattern) + " in room history.");
                                }
                                return Result.error(e);
                            }
                        }
                    },
                    timeout,
                    unit,
                    pattern));
        }
        catch (AssertionError ae)
        {
            return Either.<AssertionError, String>left(ae);
        }
    }

    @Override
    public URI getServerURI()
    {
        // Read from the test properties, not from the base URL passed to the constructor.
        return URI.create(HipChatTestProperties.HIPCHAT_BASE_URL);
    }

    @Override
    public boolean isMockable()
    {
        // Callers should check this before calling getMockForToken, which fails for this client.
        return false;
    }

    @Override
    public HipChatAPI getMockForToken(String token)
    {
        // Assert.fail throws, so the null return is not reached.
        Assert.fail("Attempting to perform mocking operations for a live instance of HipChat. Try using '.isMockable()' first to check if mocking is allowed.");
        return null;
    }

    @Override
    public String getV1Token()
    {
        // Comes from the test properties rather than the user token given to the constructor.
        return HipChatTestProperties.HIPCHAT_V1_TOKEN;
    }

    /**
     * Calls the callable until it returns a successful Result, retrying only on status 429. Each
     * 429 is followed by a 5 minute sleep, and the loop stops once 30 minutes have passed since
     * the first call. Calls therefore start at about 0, 5, 10, 15, 20 and 25 minutes, which allows
     * at most six calls before "timed out" is thrown. Any other error status is thrown at once
     * with its code.
     */
    private <R> Result<R> callHipChatWithRateLimitHandling(final Callable<Result<R>> callable) throws Exception
    {
        long currentTime = System.currentTimeMillis();
        long timeoutTime = currentTime + RATE_LIMIT_TIMEOUT_MILLISECONDS;
        do
        {
            Result<R> result = callable.call();
            if (result.isSuccess())
            {
                return result;
            }
            else
            {
                // A failed Result is read as a ResourceError so its HTTP status can be checked.
                ResourceError resourceError = result.asError().error();
                int statusCode = resourceError.getStatusCode();
                if (statusCode != TOO_MANY_REQUESTS_STATUS_CODE)
                {
                    throw new Exception("HipChat resource error. Status code " + statusCode);
                }
            }
            //Wait for a bit till the rate limit is over
            try
            {
                // The sleep comes before the timeout check, so even the last rate-limited attempt
                // is followed by a full delay before the call gives up.
                Thread.sleep(RATE_LIMIT_ERROR_RETRY_DELAY_MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored, and the call is given up.
                Thread.currentThread().interrupt();
                throw e;
            }
        } while (System.currentTimeMillis() < timeoutTime);
        throw new Exception("HipChat call timed out.");
    }

    /**
     * Fetches through resultSupplier every 3 seconds and returns the message of the first history
     * item that contains all patterns. Errors from failed fetches are kept by exception class and
     * are logged only if no match is ever found. It ends by failing through Assert.fail, which the
     * public callers turn into a Left.
     */
    private String waitForMessageContaining(Supplier<Result<RecentHistoryResult>> resultSupplier, long timeout, TimeUnit unit, String ... pattern)
    {
        Map<Class<? extends Throwable>, Throwable> errorMap = Maps.newHashMap();
        long startTime = System.currentTimeMillis();
        // Caps the timeout at 60 seconds: 30 seconds stays 30000 ms, while 2 minutes becomes 60000
        // ms. Since each round sleeps 3 seconds, a 30000 ms window allows at most ten fetches.
        long timeoutInMs = unit.toMillis(timeout) < 60000 ? unit.toMillis(timeout) : 60000;
        while ((System.currentTimeMillis() - startTime < timeoutInMs))
        {
            try
            {
                // Sleeping first gives the message time to arrive before the first fetch.
                Thread.sleep(3000);
                Result<RecentHistoryResult> result = resultSupplier.get();
                if (!result.isSuccess())
                {
                    Throwable error = result.error().toThrowable();
                    // Keyed by class, so a repeated failure of the same kind replaces the earlier
                    // one and only the latest of each kind is logged.
                    errorMap.put(error.getClass(), error);
                    continue;
                }
                // Items are checked in the order the service returns them, and the first one that
                // satisfies the predicate wins. An exception thrown here is recorded below and
                // polling continues.
                RecentHistoryResult.RecentHistoryItem historyItem = Iterables.findFirst(result.success().getItems(), getHistoryItemContaining(pattern)).get();
                if (historyItem != null)
                {
                    return historyItem.getMessage();
                }
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored, and polling stops.
                Thread.currentThread().interrupt();
                break;
            }
            catch (Exception e)
            {
                errorMap.put(e.getClass(), e);
            }
        }
        // Errors are logged only once polling has ended with no match.
        for (Map.Entry<Class<? extends Throwable>, Throwable> entry : errorMap.entrySet())
        {
            logger.error("Failed to get history.", entry.getValue());
        }
        // Reached on timeout or interruption, after the collected errors have been logged.
        Assert.fail("Did not receive message before timeout");
        return null;
    }

    //Predicate to look for specific patterns in each of the RecentHistoryItems

    private Predicate<RecentHistoryResult.RecentHistoryItem> getHistoryItemContaining(final String... patterns)
    {
        return new Predicate<RecentHistoryResult.RecentHistoryItem>()
        {
            @Override
            public boolean apply(RecentHistoryResult.RecentHistoryItem input)
            {
                // With no patterns every item matches, so the first history item returned is
                // taken.
                if (ArrayUtils.isEmpty(patterns))
                {
                    return true;
                }
                // Every pattern must appear, checked with case-sensitive contains. For example,
                // {"build", "passed"} matches "build 12 passed" but not "Build 12 passed" or
                // "build 12 failed".
                for (String pattern : patterns)
                {
                    if (!input.getMessage().contains(pattern))
                    {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
