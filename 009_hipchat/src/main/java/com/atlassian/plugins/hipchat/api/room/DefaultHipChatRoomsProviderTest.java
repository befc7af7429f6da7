/*
 * Exercises DefaultHipChatRoomsProvider against a mocked HipChatAPI that buildApi makes from a map
 * of request id to room mock. expandRoomsForIds must return one entry per requested id: a success
 * when getRoom finds a public room, an error when the id is unknown or the room is private.
 * getAllRooms must follow paging, pass on errors, and include or drop private rooms. buildApi
 * wires two chained request-builder mocks whose build answers give a next link on their first call
 * only, so a provider that pages until no next link sees every room twice. All promises are
 * already complete, so claim returns at once.
 */
package com.atlassian.plugins.hipchat.api.room;

import com.atlassian.hipchat.api.HipChatAPI;
import com.atlassian.hipchat.api.Result;
import com.atlassian.hipchat.api.rooms.AllRoomsResult;
import com.atlassian.hipchat.api.rooms.CollapsedRoom;
import com.atlassian.hipchat.api.rooms.ExpandedRoom;
import com.atlassian.hipchat.api.rooms.RoomPrivacy;
import com.atlassian.hipchat.api.rooms.RoomService.AllRoomsRequestBuilder;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class DefaultHipChatRoomsProviderTest {
    private DefaultHipChatRoomsProvider defaultHipChatRoomsProvider;

    /**
     * A new provider per test; it takes no dependencies, since each call receives the api to use.
     */
    @Before
    public void setUp() throws Exception {
        defaultHipChatRoomsProvider = new DefaultHipChatRoomsProvider();
    }

    @Test
    public void testExpandEmptyRooms()
    {
        // An empty id list must give an empty map rather than fail.
        Map<String, Result<ExpandedRoom>> expandResult = defaultHipChatRoomsProvider.expandRoomsForIds(buildApi(ImmutableMap.<String, ExpandedRoom>of()), ImmutableList.<String>of()).claim();
        assertEquals(expandResult.size(), 0);
    }

    @Test
    public void testExpandSingleRoom()
    {
        ExpandedRoom room = buildRoom("room", RoomPrivacy.PUBLIC);
        // The result is keyed by the requested id "room0", not by the room's name "room", so the
        // provider has to keep the caller's ids.
        Map<String, Result<ExpandedRoom>> expandResult = defaultHipChatRoomsProvider.expandRoomsForIds(buildApi(ImmutableMap.of("room0", room)), ImmutableList.of("room0")).claim();
        assertEquals(expandResult.size(), 1);
        assertEquals(expandResult.get("room0"), Result.success(room));
    }

    @Test
    public void testExpandSeveralRooms()
    {
        ExpandedRoom room1 = buildRoom("room1", RoomPrivacy.PUBLIC);
        ExpandedRoom room2 = buildRoom("room2", RoomPrivacy.PUBLIC);
        ExpandedRoom room3 = buildRoom("room3", RoomPrivacy.PUBLIC);

        HipChatAPI api = buildApi(ImmutableMap.of("room0", room1, "room1", room2, "room2", room3));
        Map<String, Result<ExpandedRoom>> expandResult = defaultHipChatRoomsProvider.expandRoomsForIds(api, ImmutableList.of("room0", "room1", "room2")).claim();
        assertEquals(expandResult.size(), 3);
        assertEquals(expandResult.get("room0"), Result.success(room1));
        assertEquals(expandResult.get("room1"), Result.success(room2));
        assertEquals(expandResult.get("room2"), Result.success(room3));
    }

    @Test
    public void testExpandSeveralRoomsOneNotFound()
    {
        ExpandedRoom room1 = buildRoom("room1", RoomPrivacy.PUBLIC);
        ExpandedRoom room2 = buildRoom("room2", RoomPrivacy.PUBLIC);
        ExpandedRoom room3 = buildRoom("room3", RoomPrivacy.PUBLIC);
        HipChatAPI api = buildApi(ImmutableMap.of("room0", room1, "room1", room2, "room2", room3));
        // room3 is not in the map, so getRoom answers with an error; the provider still reports it
        // under its id, giving four entries rather than three.
        Map<String, Result<ExpandedRoom>> expandResult = defaultHipChatRoomsProvider.expandRoomsForIds(api, ImmutableList.of("room0", "room1", "room2", "room3")).claim();
        assertEquals(expandResult.size(), 4);
        assertEquals(expandResult.get("room0"), Result.success(room1));
        assertEquals(expandResult.get("room1"), Result.success(room2));
        assertEquals(expandResult.get("room2"), Result.success(room3));
        assertEquals(expandResult.get("room3").isError(), true);
    }

    @Test
    public void testFetchRooms()
    {
        ExpandedRoom room1 = buildRoom("room1", RoomPrivacy.PUBLIC);
        ExpandedRoom room2 = buildRoom("room2", RoomPrivacy.PUBLIC);
        ExpandedRoom room3 = buildRoom("room3", RoomPrivacy.PUBLIC);

        HipChatAPI api = buildApi(ImmutableMap.of("room0", room1, "room1", room2, "room2", room3));
        Result<List<CollapsedRoom>> expandResult = defaultHipChatRoomsProvider.getAllRooms(api).claim();
        assertTrue(expandResult.isSuccess());
        List<CollapsedRoom> success = expandResult.success();
        // Six, not three: build answers the first page with a next link and the second without, so
        // the provider reads two pages of the same three rooms, each in the map's insertion order.
        assertEquals(success.size(), 6);
        assertEquals(success.get(0), room1);
        assertEquals(success.get(1), room2);
        assertEquals(success.get(2), room3);
        assertEquals(success.get(3), room1);
        assertEquals(success.get(4), room2);
        assertEquals(success.get(5), room3);
    }

    @Test
    public void testFetchPrivateRooms()
    {
        ExpandedRoom room1 = buildRoom("room1", RoomPrivacy.PUBLIC);
        ExpandedRoom room2 = buildRoom("room2", RoomPrivacy.PRIVATE);
        ExpandedRoom room3 = buildRoom("room3", RoomPrivacy.PRIVATE);

        HipChatAPI api = buildApi(ImmutableMap.of("room0", room1, "room1", room2, "room2", room3));
        // With true the chain moves onto roomsMockIncludePrivate, whose pages keep private rooms,
        // so room2 and room3 appear on both pages.
        Result<List<CollapsedRoom>> expandResult = defaultHipChatRoomsProvider.getAllRooms(api, true).claim();
        assertTrue(expandResult.isSuccess());
        List<CollapsedRoom> success = expandResult.success();
        assertEquals(success.size(), 6);
        assertEquals(success.get(0), room1);
        assertEquals(success.get(1), room2);
        assertEquals(success.get(2), room3);
        assertEquals(success.get(3), room1);
        assertEquals(success.get(4), room2);
        assertEquals(success.get(5), room3);
    }

    @Test
    public void testFetchRoomsWithError()
    {
        // Every builder method returns the same mock and build yields an error result, which
        // getAllRooms must pass on as an error instead of a room list.
        HipChatAPI api = mock(HipChatAPI.class, Mockito.RETURNS_DEEP_STUBS);
        AllRoomsRequestBuilder roomsMock = mock(AllRoomsRequestBuilder.class);
        when(api.rooms().getAllRooms()).thenReturn(roomsMock);
        when(roomsMock.maxResults(anyInt())).thenReturn(roomsMock);
        when(roomsMock.startIndex(anyInt())).thenReturn(roomsMock);
        when(roomsMock.includeArchived(anyBoolean())).thenReturn(roomsMock);
        when(roomsMock.expand(anyString())).thenReturn(roomsMock);
        when(roomsMock.includePrivate(anyBoolean())).thenReturn(roomsMock);
        when(roomsMock.build()).thenReturn(Promises.<Result<AllRoomsResult>>promise(Result.<AllRoomsResult>error("")));

        Result<List<CollapsedRoom>> expandResult = defaultHipChatRoomsProvider.getAllRooms(api).claim();
        assertTrue(expandResult.isError());
    }

    @Test
    public void testFetchRoomsIgnorePrivate()
    {
        ExpandedRoom room1 = buildRoom("room1", RoomPrivacy.PUBLIC);
        ExpandedRoom room2 = buildRoom("room2", RoomPrivacy.PRIVATE);
        ExpandedRoom room3 = buildRoom("room3", RoomPrivacy.PUBLIC);

        HipChatAPI api = buildApi(ImmutableMap.of("room0", room1, "room1", room2, "room2", room3));
        // false keeps the chain on roomsMock, whose pages drop PRIVATE rooms: two pages of room1
        // and room3 give four entries, with room2 missing.
        Result<List<CollapsedRoom>> expandResult = defaultHipChatRoomsProvider.getAllRooms(api, false).claim();
        assertTrue(expandResult.isSuccess());
        List<CollapsedRoom> success = expandResult.success();
        assertEquals(4, success.size());
        assertEquals(room1, success.get(0));
        assertEquals(room3, success.get(1));
        assertEquals(room1, success.get(2));
        assertEquals(room3, success.get(3));
    }

    @Test
    public void expandShouldNotExpandPrivateRoomsIfNotUsingPersonalToken() {
        ExpandedRoom room1 = buildRoom("room1", RoomPrivacy.PUBLIC);
        ExpandedRoom room2 = buildRoom("room2", RoomPrivacy.PRIVATE);

        HipChatAPI api = buildApi(ImmutableMap.of("room1", room1, "room2", room2));
        // getRoom answers room2 with a success, so the error expected for it has to come from the
        // provider rejecting the private room itself.
        Map<String, Result<ExpandedRoom>> expandResult = defaultHipChatRoomsProvider.expandRoomsForIds(api, ImmutableList.of("room1", "room2")).claim();

        assertEquals(2, expandResult.size());
        assertEquals(expandResult.get("room1"), Result.success(room1));
        assertEquals(true, expandResult.get("room2").isError());
    }

    @SuppressWarnings("unchecked")
    private HipChatAPI buildApi(final Map<String, ExpandedRoom> rooms){
        // Deep stubs let api.rooms() return a mock, so getRoom and getAllRooms can be stubbed
        // through that chain.
        final HipChatAPI api = mock(HipChatAPI.class, Mockito.RETURNS_DEEP_STUBS);
        final AllRoomsRequestBuilder roomsMock = mock(AllRoomsRequestBuilder.class);
        final AllRoomsRequestBuilder roomsMockIncludePrivate = mock(AllRoomsRequestBuilder.class);

        // Answers getRoom from the map on each call rather than with a fixed value, so any id not
        // in the map gets an error result.
        when(api.rooms().getRoom(any(String.class))).thenAnswer(new Answer<Promise<Result<ExpandedRoom>>>() {
            @Override
            public Promise<Result<ExpandedRoom>> answer(InvocationOnMock invocation) throws Throwable
            {
                String roomId = (String)invocation.getArguments()[0];
                if (rooms.containsKey(roomId))
                {
                    return Promises.promise(Result.success(rooms.get(roomId)));
                }
                else
                {
                    return Promises.promise(Result.<ExpandedRoom>error("Unable to find room"));
                }
            }});

        when(api.rooms().getAllRooms()).thenReturn(roomsMock);
        when(roomsMock.maxResults(anyInt())).thenReturn(roomsMock);
        when(roomsMock.startIndex(anyInt())).thenReturn(roomsMock);
        when(roomsMock.includeArchived(anyBoolean())).thenReturn(roomsMock);
        // The anyBoolean stubs go first because Mockito uses the most recent matching stub. The
        // eq(false) and eq(true) stubs below therefore override them and route
        // includePrivate(true) to roomsMockIncludePrivate; in the reverse order every
        // includePrivate call would return the same builder.
        when(roomsMock.includePrivate(anyBoolean())).thenReturn(roomsMock);
        when(roomsMock.expand(anyString())).thenReturn(roomsMock);
        when(roomsMock.includePrivate(eq(false))).thenReturn(roomsMock);
        when(roomsMock.includePrivate(eq(true))).thenReturn(roomsMockIncludePrivate);
        when(roomsMockIncludePrivate.maxResults(anyInt())).thenReturn(roomsMockIncludePrivate);
        when(roomsMockIncludePrivate.startIndex(anyInt())).thenReturn(roomsMockIncludePrivate);
        when(roomsMockIncludePrivate.includeArchived(anyBoolean())).thenReturn(roomsMockIncludePrivate);
        when(roomsMockIncludePrivate.includePrivate(anyBoolean())).thenReturn(roomsMockIncludePrivate);
        when(roomsMockIncludePrivate.expand(anyString())).thenReturn(roomsMockIncludePrivate);
        // From the private-including builder, includePrivate(false) switches back to roomsMock, so
        // the last includePrivate call in the chain decides which build answer runs.
        when(roomsMockIncludePrivate.includePrivate(eq(false))).thenReturn(roomsMock);
        when(roomsMockIncludePrivate.includePrivate(eq(true))).thenReturn(roomsMockIncludePrivate);

        when(roomsMock.build()).thenAnswer(new Answer<Promise<Result<AllRoomsResult>>>()
        {
            // Counts build calls for the life of this api, not per getAllRooms call, so a second
            // getAllRooms on the same api would get no next link from its first page.
            int position = 0;

            @Override
            public Promise<Result<AllRoomsResult>> answer(InvocationOnMock invocation) throws Throwable
            {
                ImmutableMap.Builder<String, URI> links = ImmutableMap.builder();
                if (position == 0) {
                    links.put("next", URI.create(""));
                }
                position++;
                Collection<ExpandedRoom> expandedRooms = rooms.values();
                Collection<ExpandedRoom> includedExpandedRooms = Lists.newArrayList();
                for (ExpandedRoom expandedRoom : expandedRooms) {
                    // Drops PRIVATE rooms and keeps the rest in the map's order, which the
                    // ignore-private test relies on.
                    if (expandedRoom.getPrivacy() != RoomPrivacy.PRIVATE) {
                        includedExpandedRooms.add(expandedRoom);
                    }
                }
                return Promises.promise(Result.success(new AllRoomsResult(ImmutableList.copyOf(includedExpandedRooms), 0, 1, links.build())));
            }
        });

        when(roomsMockIncludePrivate.build()).thenAnswer(new Answer<Promise<Result<AllRoomsResult>>>()
        {
            int position = 0;

            @Override
            public Promise<Result<AllRoomsResult>> answer(InvocationOnMock invocation) throws Throwable
            {
                ImmutableMap.Builder<String, URI> links = ImmutableMap.builder();
                if (position == 0) {
                    links.put("next", URI.create(""));
                }
                position++;
                // Returns every room, private ones included, in the map's order.
                return Promises.promise(Result.success(new AllRoomsResult(ImmutableList.copyOf(rooms.values()), 0, 1, links.build())));
            }
        });

        return api;
    }

    /**
     * Builds a room mock whose expanded() returns itself, so if the provider calls expanded() it
     * still holds the mock the tests compare against. isPrivate is set to agree with getPrivacy.
     */
    private ExpandedRoom buildRoom(String name, RoomPrivacy privacy)
    {
        ExpandedRoom mock = mock(ExpandedRoom.class);
        when(mock.getName()).thenReturn(name);
        when(mock.getPrivacy()).thenReturn(privacy);
        when(mock.expanded()).thenReturn(mock);
        when(mock.isPrivate()).thenReturn(privacy == RoomPrivacy.PRIVATE);
        return mock;
    }
}
