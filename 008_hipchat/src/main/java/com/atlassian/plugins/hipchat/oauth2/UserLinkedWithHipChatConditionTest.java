/*
 * Unit tests for UserLinkedWithHipChatCondition. They fix the current remote user key and then
 * vary two inputs: whether a default HipChat link exists and whether the user mapper finds a
 * HipChat user for that key. The assertions expect shouldDisplay to return true only when both a
 * default link and a mapped user are present. In every other combination it must return false.
 */
package com.atlassian.plugins.hipchat.oauth2;

import com.atlassian.fugue.Option;
import com.atlassian.plugins.hipchat.api.HipChatLink;
import com.atlassian.plugins.hipchat.api.HipChatLinkId;
import com.atlassian.plugins.hipchat.api.HipChatLinkProvider;
import com.atlassian.plugins.hipchat.api.HipChatUserId;
import com.atlassian.plugins.hipchat.spi.HipChatUserMapper;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Answers.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class UserLinkedWithHipChatConditionTest
{
    /**
     * The key returned as the remote user. The mapper stubs in each test are keyed on it, so the
     * condition must look the user up by exactly this key.
     */
    private static final UserKey USER_KEY = new UserKey("fake-user-key");
    /**
     * The mapped id that the mapper returns in the positive case. Its value and link id only have
     * to be non-empty, since the condition result is all that is asserted.
     */
    private static final HipChatUserId HIP_CHAT_USER_ID = new HipChatUserId("fake-hipchat-user-id", new HipChatLinkId(12345));
    private UserLinkedWithHipChatCondition userLinkedWithHipChatCondition;

    /**
     * Passed through to shouldDisplay without any stubs, so every lookup on it returns Mockito
     * defaults.
     */
    @Mock private Map<String, Object> mockContext;
    /**
     * Deep stubs make chained calls on the link return further mocks instead of null, so the
     * condition can walk the link's properties without a NullPointerException.
     */
    @Mock (answer = RETURNS_DEEP_STUBS) private HipChatLink mockHipChatLink;
    @Mock private HipChatUserMapper mockHipChatUserMapper;
    @Mock private HipChatLinkProvider mockHipChatLinkProvider;
    @Mock private UserManager userManager;

    @Before
    public void setUp() throws Exception
    {
        userLinkedWithHipChatCondition = new UserLinkedWithHipChatCondition(mockHipChatLinkProvider,
                                                                            mockHipChatUserMapper,
                userManager);
        // Every test runs with this remote user key.
        when(userManager.getRemoteUserKey()).thenReturn(USER_KEY);
    }

    @Test
    public void testShouldDisplayWhenUserIsNotMapped() throws Exception
    {
        when(mockHipChatLinkProvider.getDefaultLink()).thenReturn(Option.<HipChatLink>some(mockHipChatLink));
        when(mockHipChatUserMapper.findHipChatUser(USER_KEY)).thenReturn(Option.<HipChatUserId>none());
        // A default link exists but the mapper returns none, and the expected result is false.
        assertThat(userLinkedWithHipChatCondition.shouldDisplay(mockContext), is(false));
    }

    @Test
    public void testShouldNotDisplayWhenUserIsMapped() throws Exception
    {
        when(mockHipChatLinkProvider.getDefaultLink()).thenReturn(Option.<HipChatLink>some(mockHipChatLink));
        when(mockHipChatUserMapper.findHipChatUser(USER_KEY)).thenReturn(Option.some(HIP_CHAT_USER_ID));
        // The only case with both a default link and a mapped user, and the only one expected to
        // return true.
        assertThat(userLinkedWithHipChatCondition.shouldDisplay(mockContext), is(true));
    }

    @Test
    public void testShouldNotDisplayWhenHipChatLinkDoesNotExist() throws Exception
    {
        // Without a default link the result must be false. The user lookup is stubbed to none as
        // well, so neither input points towards display.
        when(mockHipChatLinkProvider.getDefaultLink()).thenReturn(Option.<HipChatLink>none());
        when(mockHipChatUserMapper.findHipChatUser(USER_KEY)).thenReturn(Option.<HipChatUserId>none());
        assertThat(userLinkedWithHipChatCondition.shouldDisplay(mockContext), is(false));
    }
}
