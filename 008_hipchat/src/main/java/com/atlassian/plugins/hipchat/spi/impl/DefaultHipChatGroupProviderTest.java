/*
 * Unit tests for DefaultHipChatGroupProvider.getCurrentGroup, driven entirely by Mockito mocks of
 * the HipChat user service. setUp builds a fluent all-users request builder that returns itself
 * from every setting method, plus one mocked user whose group is a fixed test group. Each test
 * then only decides what build() yields. The success test checks that the resolved group carries
 * the test group's id and name. The error test checks that a failed user fetch comes back as an
 * error result whose success() throws.
 */
package com.atlassian.plugins.hipchat.spi.impl;

import com.atlassian.hipchat.api.Result;
import com.atlassian.hipchat.api.users.AllUsersResult;
import com.atlassian.hipchat.api.users.CollapsedUser;
import com.atlassian.hipchat.api.users.User;
import com.atlassian.hipchat.api.users.UserService;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Test the default implementation of {@code HipChatGroupProvider}.
 */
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
        // Each builder setting method returns the same builder mock, whatever its argument. A
        // chain of these calls in any order therefore reaches build(), which each test stubs on
        // its own. An unstubbed method would return null and the chain would fail with a
        // NullPointerException.
        Mockito.when(userService.getAllUsers()).thenReturn(allUsersRequestBuilder);
        Mockito.when(allUsersRequestBuilder.startIndex(Matchers.anyInt())).thenReturn(allUsersRequestBuilder);
        Mockito.when(allUsersRequestBuilder.maxResults(Matchers.anyInt())).thenReturn(allUsersRequestBuilder);
        Mockito.when(allUsersRequestBuilder.includeDeleted(Matchers.anyBoolean())).thenReturn(allUsersRequestBuilder);
        Mockito.when(allUsersRequestBuilder.includeGuests(Matchers.anyBoolean())).thenReturn(allUsersRequestBuilder);
        Mockito.when(allUsersRequestBuilder.expand(Matchers.anyString())).thenReturn(allUsersRequestBuilder);

        group = new User.Group(111, "test group");
        // expanded() returns the same mock, so code that expands the collapsed user still reaches
        // the stubbed getGroup().
        Mockito.when(user.expanded()).thenReturn(user);
        Mockito.when(user.getGroup()).thenReturn(group);

        // The explicit CollapsedUser type argument makes the list's type match what AllUsersResult
        // takes, even though the element is declared as User.
        users = ImmutableList.<CollapsedUser>of(user);
        allUsersResult = new AllUsersResult(users, 0, 1);

        // The provider takes no constructor arguments. The user service is passed to each call
        // instead.
        groupProvider = new DefaultHipChatGroupProvider();
    }

    /**
     * Test that retrieving information for an existing group returns the appropriate response.
     */
    @Test
    public void testGetCurrentGroupSuccess() throws Exception {
        // Promises.promise wraps a result that is already complete, so get() below returns at
        // once.
        Mockito.when(allUsersRequestBuilder.build()).thenReturn(Promises.promise(Result.success(allUsersResult)));

        Promise<Result<User.Group>> groupPromise = groupProvider.getCurrentGroup(userService);
        Assert.assertNotNull("null promise returned.", groupPromise);

        Result<User.Group> groupResult = groupPromise.get();
        Assert.assertNotNull("null result returned.", groupResult);
        Assert.assertTrue("non-success result returned.", groupResult.isSuccess());
        Assert.assertFalse("non-success result returned.", groupResult.isError());

        User.Group actual = groupResult.success();
        Assert.assertNotNull("null group returned.", actual);
        Assert.assertEquals("Wrong group id.", group.getId(), actual.getId());
        Assert.assertEquals("Wrong group name.", group.getName(), actual.getName());
    }

    /**
     * Test that if something causes an error - it is returned appropriately.
     */
    @Test (expected = IllegalStateException.class)
    public void testGetCurrentGroupError() throws Exception {
        // The fetch fails with an IllegalStateException wrapped in an error Result rather than
        // thrown. This checks that getCurrentGroup passes failure through the result.
        Mockito.when(allUsersRequestBuilder.build()).thenReturn(
                Promises.promise(Result.<AllUsersResult>error(
                        new IllegalStateException("Failed to fetch users."))));

        Promise<Result<User.Group>> groupPromise = groupProvider.getCurrentGroup(userService);
        Assert.assertNotNull("null promise returned.", groupPromise);

        Result<User.Group> groupResult = groupPromise.get();
        Assert.assertNotNull("null result returned.", groupResult);
        Assert.assertTrue("non-success result returned.", groupResult.isError());
        Assert.assertFalse("non-success result returned.", groupResult.isSuccess());

        // On an error result, success() must throw IllegalStateException. The test passes only if
        // that exception escapes this call.
        groupResult.success();
    }
}
