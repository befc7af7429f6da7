/*
 * Checks that HipChatV1APIService.expandRoomsForIds filters the rooms from roomsClient.list() by
 * id string. Given two listed rooms, 123 and 456, asking for "456" yields exactly one entry.
 */
package com.atlassian.plugins.hipchat.api.compat.legacy;

import com.atlassian.hipchat.api.Result;
import com.atlassian.hipchat.api.rooms.ExpandedRoom;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class HipchatV1APIServiceTest {
    @Mock
    private HipChatConfiguration manager;
    @Mock
    private HipChatRoomsClient roomsClient;
    @Mock
    private ApplicationProperties applicationProperties;
    /**
     * Mockito builds the service and injects the three mocks above into it, so the service's room
     * listing comes from roomsClient.
     */
    @InjectMocks
    private HipChatV1APIService hipchatV1APIService;

    @Test
    public void expandRoomsForIdsShouldFilterRoomsById() throws ExecutionException, InterruptedException {
        List<Room> rooms = ImmutableList.of(
                new Room(123L, "Room 1", "", 0l, 0l, 0l, false, false, "group_1_123"),
                new Room(456L, "Room 2", "", 0l, 0l, 0l, false, false, "group_1_456")
        );
        // An already-completed promise, so the get() on the service's result returns without
        // waiting.
        Promise<Result<List<Room>>> promise = Promises.promise(Result.success(rooms));

        when(roomsClient.list()).thenReturn(promise);

        Map<String, Result<ExpandedRoom>> results = hipchatV1APIService.expandRoomsForIds(ImmutableList.of("456")).get();
        assertEquals(1, results.size());
        // The legacy room's numeric id 456 comes back as the string "456", both as the map key and
        // as the expanded room's id.
        assertEquals("456", results.get("456").success().getId());
    }
}
