/*
 * Checks that DefaultHipChatGroupProvider.getCurrentGroup turns the user list from a mocked
 * UserService into the group of the returned user, and that a failed user fetch comes back as an
 * error Result. setUp builds the stubbed request-builder chain once, and each test then chooses
 * what the final build() call resolves to.
 */
package com.atlassian.plugins.hipchat.group;

import com.atlassian.hipchat.api.Result;
import com.atlassian.hipchat.api.users.AllUsersResult;
import com.atlassian.hipchat.api.users.CollapsedUser;
import com.atlassian.hipchat.api.users.User;
import com.atlassian.hipchat.api.users.UserService;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class DefaultHipChatGroupProviderTest {

    private DefaultHipChatGroupProvider groupProvider;

    @Mock
    private UserService userService;

    @Mock
    private UserService.AllUsersRequestBuilder allUsersRequestBuilder;

    @Mock
    private User user;

    private AllUsersResult allUsersResult;
    private List<CollapsedUser> users;

    private User.Group group;


    @Before
    public void setUp() throws Exception {
        // Every fluent builder method returns the same mock, so the provider can call them in any
        // order or combination and still reach build().
        when(userService.getAllUsers()).thenReturn(allUsersRequestBuilder);
        when(allUsersRequestBuilder.startIndex(anyInt())).thenReturn(allUsersRequestBuilder);
        when(allUsersRequestBuilder.maxResults(anyInt())).thenReturn(allUsersRequestBuilder);
        when(allUsersRequestBuilder.includeDeleted(anyBoolean())).thenReturn(allUsersRequestBuilder);
        when(allUsersRequestBuilder.includeGuests(anyBoolean())).thenReturn(allUsersRequestBuilder);
        when(allUsersRequestBuilder.expand(anyString())).thenReturn(allUsersRequestBuilder);

        group = new User.Group(111, "test group");
        // expanded() returns the same mock, so getGroup() yields the stubbed group whether or not
        // the provider expands the collapsed user first.
        when(user.expanded()).thenReturn(user);
        when(user.getGroup()).thenReturn(group);
        // The cast is needed because ImmutableList.of infers List<User>, while AllUsersResult
        // takes a list of CollapsedUser.
        users = ImmutableList.of((CollapsedUser) user);

        allUsersResult = new AllUsersResult(users, 0, 1);
        groupProvider = new DefaultHipChatGroupProvider();

    }

    @Test
    public void testGetCurrentGroupSuccess() throws Exception
    {
        // Promises.promise wraps an already-completed value, so get() below returns at once.
        when(allUsersRequestBuilder.build()).thenReturn(Promises.promise(Result.success(allUsersResult)));

        final Promise<Result<User.Group>> groupPromise = groupProvider.getCurrentGroup(userService);
        assertNotNull("null promise returned.", groupPromise);

        final Result<User.Group> groupResult = groupPromise.get();
        assertNotNull("null result returned.", groupResult);

        assertTrue("non-success result returned.", groupResult.isSuccess());
        assertFalse("non-success result returned.", groupResult.isError());

        final User.Group actual = groupResult.success();
        assertNotNull("null group returned.", actual);

        // With the setUp data, the provider should report id 111 and name "test group".
        assertEquals("Wrong group id.", group.getId(), actual.getId());
        assertEquals("Wrong group name.", group.getName(), actual.getName());
    }


    /**
     * The test passes only if an IllegalStateException escapes. An earlier failing assertion
     * throws AssertionError, so the isError and isSuccess checks must hold first.
     */
    @Test(expected = IllegalStateException.class)
    public void testGetCurrentGroupError() throws Exception
    {
        when(allUsersRequestBuilder.build()).thenReturn(Promises.promise(Result.<AllUsersResult>error(new IllegalStateException("Failed to fetch users."))));

        final Promise<Result<User.Group>> groupPromise = groupProvider.getCurrentGroup(userService);
        assertNotNull("null promise returned.", groupPromise);

        final Result<User.Group> groupResult = groupPromise.get();
        assertNotNull("null result returned.", groupResult);

        assertTrue("non-success result returned.", groupResult.isError());
        assertFalse("non-success result returned.", groupResult.isSuccess());

        // Reading success() from an error Result is the last step, where the expected exception
        // can still surface.
        groupResult.success();
    }
}
