/*
 * Replaces the live client when tests run against MockedHipChatService. Instead of reading room
 * history, it inspects the Mockito mock behind the rooms API for sendMessage calls to the room
 * whose text contains every pattern. A timed verify waits for such a call, then an argument captor
 * collects every message sent to that room, and the first one matching all patterns is returned as
 * Right. Any verification failure comes back as Left. The room lookup and getV1Token use the same
 * token string.
 */
package com.atlassian.plugins.hipchat.integration;

import com.atlassian.fugue.Either;
import com.atlassian.hipchat.api.HipChatAPI;
import com.atlassian.hipchat.api.MessageFormat;
import com.atlassian.hipchat.api.cards.Card;
import com.atlassian.hipchat.api.rooms.MessageBgColor;
import com.atlassian.hipchat.testing.server.MockedHipChatService;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.NotImplementedException;
import org.hamcrest.Matcher;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

import static com.google.common.collect.ImmutableList.copyOf;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.argThat;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.verify;

public class MockedHipChatClient implements HipChatClient
{
    private MockedHipChatService mockedHipChatService;

    public MockedHipChatClient(MockedHipChatService mockedHipChatService)
    {
        this.mockedHipChatService = mockedHipChatService;
    }

    @Override
    public Either<AssertionError, String> waitForPrivateMessageContaining(String... pattern)
    {
        throw new NotImplementedException("This has not been implemented yet");
    }

    @Override
    public Either<AssertionError, String> waitForPrivateMessageContaining(long timeout, TimeUnit unit, String... pattern)
    {
        throw new NotImplementedException("This has not been implemented yet");
    }

    @Override
    public Either<AssertionError, String> waitForRoomMessageContaining(String roomNameOrId, String... pattern)
    {
        return waitForRoomMessageContaining(RoomHistorySearchResultExpectation.EXPECT_IN_ROOM_HISTORY, roomNameOrId, pattern);
    }

    @Override
    public Either<AssertionError, String> waitForRoomMessageContaining(RoomHistorySearchResultExpectation roomHistorySearchResultExpectation, String roomNameOrId, String... pattern)
    {
        // 10 second default, shorter than the live client's 30 seconds.
        return waitForRoomMessageContaining(roomHistorySearchResultExpectation, roomNameOrId, 10, TimeUnit.SECONDS, pattern);
    }

    @Override
    public Either<AssertionError, String> waitForRoomMessageContaining(final String roomNameOrId, final long timeout, final TimeUnit unit, final String... pattern)
    {
        return waitForRoomMessageContaining(RoomHistorySearchResultExpectation.EXPECT_IN_ROOM_HISTORY, roomNameOrId, timeout, unit, pattern);
    }

    @SuppressWarnings("unchecked")
    private Either<AssertionError, String> waitForRoomMessageContaining(final RoomHistorySearchResultExpectation roomHistorySearchResultExpectation, final String roomNameOrId, final long timeout, final TimeUnit unit, final String... pattern)
    {
        // A null array fails fast here; ImmutableList.copyOf below also rejects null elements.
        Preconditions.checkNotNull(pattern);

        final HipChatAPI api = mockedHipChatService.getMockAPI("ADDON_TOKEN");

        // Each pattern becomes a containsString matcher, and allOf later requires all of them. For
        // example, {"a", "b"} matches "a then b" but not "a only".
        Iterable<Matcher<? super String>> matchers = Iterables.transform(copyOf(pattern), new Function<String, Matcher<? super String>>()
        {
            @Override
            public Matcher<String> apply(String substring)
            {
                return containsString(substring);
            }
        });

        try
        {
            final Matcher<String> allMatchers = allOf(matchers);

            String message = null;

            // Waits up to the given timeout for at least one sendMessage to this room whose message matches
            // all patterns. If none arrives, Mockito throws an AssertionError, which is returned
            // below as a Left.
            verify(api.rooms(), Mockito.timeout(unit.toMillis(timeout))).sendMessage(
                    eq(roomNameOrId),
                    argThat(allMatchers),
                    any(MessageFormat.class),
                    any(MessageBgColor.class),
                    any(Card.class),
                    anyString(),
                    anyBoolean());

            // The first verify only proves that a matching call exists; this second pass captures
            // every message sent to the room, matching or not, so the matching text can be pulled
            // out.
            final ArgumentCaptor<String> argumentCaptor = ArgumentCaptor.forClass(String.class);

            // The room filter matches the timed verify above, which has already seen at least one
            // call to this room.
            verify(api.rooms(), Mockito.atLeastOnce()).sendMessage(
                    eq(roomNameOrId),
                    argumentCaptor.capture(),
                    any(MessageFormat.class),
                    any(MessageBgColor.class),
                    any(Card.class),
                    anyString(),
                    anyBoolean());

            final List<String> allValues = argumentCaptor.getAllValues();

            for (String value : allValues)
            {
                // The first captured message, in call order, that meets all patterns is returned.
                if (allMatchers.matches(value))
                {
                    message = value;
                    break;
                }
            }

            if (message != null)
            {
                return Either.right(message);
            }
            else
            {
                // Only reached if no captured value matches even though the timed verify passed.
                final AssertionError error =
                        new AssertionError("Should have found a message matching patterns, but could not find one in invocations.");
                return Either.left(error);
            }
        }
        catch (AssertionError ae)
        {
            return Either.left(ae);
        }
    }

    @Override
    public URI getServerURI()
    {
        // Address of the mocked server rather than a configured property.
        return mockedHipChatService.getServerAddress();
    }

    @Override
    public boolean isMockable()
    {
        // Tells callers that getMockForToken is usable on this client.
        return true;
    }

    @Override
    public HipChatAPI getMockForToken(String token)
    {
        // Each token gets its own mock API from the mocked service.
        return mockedHipChatService.getMockAPI(token);
    }

    @Override
    public String getV1Token()
    {
        // Same token string the room search above uses to fetch its mock API.
        return "ADDON_TOKEN";
    }
}
