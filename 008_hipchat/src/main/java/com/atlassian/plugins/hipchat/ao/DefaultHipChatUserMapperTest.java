/*
 * Unit tests for DefaultHipChatUserMapper, built over mocked AO user and link managers. setUp
 * stubs the managers so that one known user key resolves to a mock AO user, a second key resolves
 * to nothing, and the link id of the API link resolves to a mock AO link. Each test then calls the
 * mapper and checks the values it returns against those stubs. MockitoJUnitRunner creates fresh
 * mocks before every test, so no stubbing carries over between tests.
 */
package com.atlassian.plugins.hipchat.ao;

import com.atlassian.fugue.Option;
import com.atlassian.hipchat.api.session.GenerateTokenResult;
import com.atlassian.plugins.hipchat.api.HipChatLink;
import com.atlassian.plugins.hipchat.api.HipChatLinkId;
import com.atlassian.plugins.hipchat.api.HipChatUserId;
import com.atlassian.plugins.hipchat.spi.HipChatAOLinkManager;
import com.atlassian.plugins.hipchat.spi.HipChatAOUserManager;
import com.atlassian.plugins.hipchat.spi.impl.DefaultHipChatUserMapper;
import com.atlassian.sal.api.user.UserKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.sameInstance;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.when;

@RunWith (MockitoJUnitRunner.class)
public class DefaultHipChatUserMapperTest
{
    private static final String TEST_CONFLUENCE_USER_KEY = "test-confluence-user-key";

    private static final UserKey confluenceUserKey = new UserKey(TEST_CONFLUENCE_USER_KEY);

    private static final String TEST_HIPCHAT_USER_ID = "test-hipchat-user-id";

    private static final HipChatLinkId LINK_ID = new HipChatLinkId(12345);
    private static final HipChatUserId HIP_CHAT_USER_ID = new HipChatUserId("1234", LINK_ID);

    private static final UserKey DOES_NOT_EXIST_USERKEY = new UserKey("does-not-exist");

    private DefaultHipChatUserMapper mapper;

    @Mock private AOHipChatLink hipchatLink;
    @Mock private AOHipChatUser hipchatUser;
    @Mock private HipChatAOUserManager hipChatAOUserManager;
    @Mock private HipChatAOLinkManager hipChatAOLinkManager;
    @Mock private HipChatLink link;
    @Mock private AOHipChatUser mockAOUser;
    @Mock private GenerateTokenResult generateTokenResult;

    @Before
    public void setUp() throws Exception
    {
        when(hipchatUser.getHipChatLink()).thenReturn(hipchatLink);

        // The API link reports LINK_ID, and the next stub maps LINK_ID to the AO link mock, so a
        // mapper that resolves the link by its id receives hipchatLink.
        when(link.getId()).thenReturn(LINK_ID);

        when(hipChatAOLinkManager.getLinkById(LINK_ID)).thenReturn(Option.some(hipchatLink));

        // The known key yields the mock AO user and DOES_NOT_EXIST_USERKEY yields none. Any other
        // key is unstubbed and gets Mockito's default return value of null.
        when(hipChatAOUserManager.getByUserKey(confluenceUserKey)).thenReturn(Option.some(mockAOUser));

        when(hipChatAOUserManager.getByUserKey(DOES_NOT_EXIST_USERKEY)).thenReturn(Option.<AOHipChatUser>none());

        // Mockito compares these arguments with equals, so this stub returns mockAOUser only when
        // the mapper passes the same key, user id, AO link and token option. Otherwise the call
        // falls back to null.
        when(hipChatAOUserManager.create(confluenceUserKey, HIP_CHAT_USER_ID, hipchatLink, Option.some(generateTokenResult))).thenReturn(Option.some(mockAOUser));

        // The values that the tests read back from the returned AO user. The user key is stored as
        // a plain string, not as a UserKey.
        when(mockAOUser.getHipChatUserId()).thenReturn(TEST_HIPCHAT_USER_ID);
        when(mockAOUser.getHipChatLink()).thenReturn(hipchatLink);
        when(mockAOUser.getUserKey()).thenReturn(TEST_CONFLUENCE_USER_KEY);

        mapper = new DefaultHipChatUserMapper(hipChatAOUserManager, hipChatAOLinkManager);
    }


    @Test
    public void testMapToHipchatUser() throws Exception
    {
        // The mapper receives the API link mock, not the AO link. The result can still carry
        // hipchatLink only through the id lookup stubbed above.
        final Option<AOHipChatUser> hipchatUserOption = mapper.mapHipChatUser(confluenceUserKey, HIP_CHAT_USER_ID, link, Option.some(generateTokenResult));

        assertThat(hipchatUserOption.isDefined(), is(true));
        final AOHipChatUser aoHipChatUser = hipchatUserOption.get();
        assertThat(aoHipChatUser, notNullValue());
        // sameInstance requires the very AO link mock from setUp, not an equal copy and not the
        // API link.
        assertThat(aoHipChatUser.getHipChatLink(), is(sameInstance(hipchatLink)));
        assertThat(aoHipChatUser.getUserKey(), is(equalTo(TEST_CONFLUENCE_USER_KEY)));
    }

    @Test
    public void testFindHipChatUser() throws Exception
    {
        Option<HipChatUserId> actual = mapper.findHipChatUser(confluenceUserKey);
        assertThat(actual.isDefined(), is(true));
        HipChatUserId id = actual.get();
        // The HipChatUserId that is returned must expose, as its entity id, the string id stored
        // on the AO user ("test-hipchat-user-id").
        assertThat(id.asEntityId(), is(equalTo(TEST_HIPCHAT_USER_ID)));

        // The manager returns none for this key, so the mapper must return none rather than a
        // default id.
        Option<HipChatUserId> notFound = mapper.findHipChatUser(DOES_NOT_EXIST_USERKEY);
        assertThat(notFound.isDefined(), is(false));
    }
}
