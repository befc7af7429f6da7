/*
 * Checks UserLinkedWithHipChatCondition, built from a mocked link provider, user mapper and user
 * manager, across combinations of a default link and a mapping for the current user. setUp fixes
 * the current user to USER_KEY, which the mapper stubs match, so each test varies only
 * getDefaultLink and findHipChatUser. In these three cases shouldDisplay returns true when a
 * default link exists and the user maps to a HipChat id, and false when either is missing.
 */
package com.atlassian.plugins.hipchat.api.condition;

import com.atlassian.fugue.Option;
import com.atlassian.plugins.hipchat.api.HipChatLink;
import com.atlassian.plugins.hipchat.api.HipChatLinkId;
import com.atlassian.plugins.hipchat.api.HipChatUserId;
import com.atlassian.plugins.hipchat.api.link.HipChatLinkProvider;
import com.atlassian.plugins.hipchat.user.HipChatUserMapper;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static com.atlassian.fugue.Option.some;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class UserLinkedWithHipChatConditionTest {
    private static final UserKey USER_KEY = new UserKey("fake-user-key");
    private static final HipChatUserId HIP_CHAT_USER_ID = new HipChatUserId("fake-hipchat-user-id", new HipChatLinkId(12345));

    private UserLinkedWithHipChatCondition userLinkedWithHipChatCondition;

    /**
     * Nothing is stubbed on the context map, so these results come from the link and mapper stubs.
     */
    @Mock private Map<String, Object> mockContext;
    /**
     * Deep stubs make calls on the link, and on what those calls return, give mocks instead of
     * null, so the condition can read through the link without further stubbing.
     */
    @Mock(answer = Answers.RETURNS_DEEP_STUBS) private HipChatLink mockHipChatLink;
    @Mock private HipChatUserMapper mockHipChatUserMapper;
    @Mock private HipChatLinkProvider mockHipChatLinkProvider;
    @Mock private UserManager userManager;

    @Before
    public void setUp() throws Exception {
        userLinkedWithHipChatCondition = new UserLinkedWithHipChatCondition(mockHipChatLinkProvider, mockHipChatUserMapper, userManager);
        // Stubbed before every test so that the findHipChatUser(USER_KEY) stubs match the key the
        // condition looks up.
        when(userManager.getRemoteUserKey()).thenReturn(USER_KEY);
    }

    @Test
    public void testShouldDisplayWhenUserIsNotMapped() throws Exception {
        when(mockHipChatLinkProvider.getDefaultLink()).thenReturn(some(mockHipChatLink));
        when(mockHipChatUserMapper.findHipChatUser(USER_KEY)).thenReturn(Option.<HipChatUserId>none());

        assertFalse(userLinkedWithHipChatCondition.shouldDisplay(mockContext));
    }

    @Test
    public void testShouldNotDisplayWhenUserIsMapped() throws Exception {
        when(mockHipChatLinkProvider.getDefaultLink()).thenReturn(some(mockHipChatLink));
        when(mockHipChatUserMapper.findHipChatUser(USER_KEY)).thenReturn(some(HIP_CHAT_USER_ID));

        assertTrue(userLinkedWithHipChatCondition.shouldDisplay(mockContext));
    }

    @Test
    public void testShouldNotDisplayWhenHipChatLinkDoesNotExist() throws Exception {
        // Both lookups are empty here, so the expected false holds whichever one the condition
        // checks first.
        when(mockHipChatLinkProvider.getDefaultLink()).thenReturn(Option.<HipChatLink>none());
        when(mockHipChatUserMapper.findHipChatUser(USER_KEY)).thenReturn(Option.<HipChatUserId>none());

        assertFalse(userLinkedWithHipChatCondition.shouldDisplay(mockContext));
    }
}
