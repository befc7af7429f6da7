/*
 * Unit tests for the HipChat update check, which drive shouldUpdateHipChat through mocked
 * compatibility, user and scope managers. Each test stubs the checks in order: integration
 * enabled, a logged-in user, that user being an admin, then the version and whether a manual link
 * reinstall is needed. The tests expect true when every check passes and either the version is V1
 * or a reinstall is required.
 */
package com.atlassian.plugins.hipchat.api.condition;

import com.atlassian.plugins.hipchat.api.compat.HipChatCompatAPI;
import com.atlassian.plugins.hipchat.api.compat.HipChatCompatAPIService;
import com.atlassian.plugins.hipchat.descriptor.HipChatScopesManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class HipChatNeedsUpdateConditionTest
{
    @Mock
    private HipChatCompatAPI compatAPI;
    @Mock
    private UserManager userManager;
    @Mock
    private HipChatScopesManager hipChatScopesManager;
    /**
     * Mockito builds the condition from the three mocks above, so every collaborator it calls
     * returns stubbed values or Mockito defaults.
     */
    @InjectMocks
    private HipChatNeedsUpdateCondition condition;

    /**
     * The same key is returned as the remote user and passed to isAdmin, so the admin stub matches
     * the logged-in user.
     */
    private UserKey admin = new UserKey ("admin");

    @Test
    public void shouldUpdateIfV1IsTheCurrentVersion ()
    {
        when(compatAPI.isEnabled()).thenReturn(true);
        when(userManager.getRemoteUserKey()).thenReturn(admin);
        when(userManager.isAdmin(admin)).thenReturn(true);
        // The reinstallation check is left unstubbed and defaults to false, which shows that V1
        // alone is enough to ask for an update.
        when(compatAPI.getCurrentVersion()).thenReturn(HipChatCompatAPIService.Version.V1);
        assertTrue(condition.shouldUpdateHipChat());
    }

    @Test
    public void shouldNotUpdateIfHipChatIsNotConnected ()
    {
        when(compatAPI.isEnabled()).thenReturn(false);
        // No user stubs are set here, so the user manager mock answers with Mockito defaults.
        assertFalse(condition.shouldUpdateHipChat());
    }

    @Test
    public void shouldNotUpdateIfUserIsNotLoggedIn ()
    {
        when(compatAPI.isEnabled()).thenReturn(true);
        // A null key means no user is logged in to the current request.
        when(userManager.getRemoteUserKey()).thenReturn(null);
        assertFalse(condition.shouldUpdateHipChat());
    }

    @Test
    public void shouldNotUpdateIfUserIsNotAdmin ()
    {
        when(compatAPI.isEnabled()).thenReturn(true);
        when(userManager.getRemoteUserKey()).thenReturn(admin);
        when(userManager.isAdmin(admin)).thenReturn(false);
        assertFalse(condition.shouldUpdateHipChat());
    }

    @Test
    public void shouldUpdateIfScopesAreDifferent ()
    {
        when(compatAPI.isEnabled()).thenReturn(true);
        when(userManager.getRemoteUserKey()).thenReturn(admin);
        when(userManager.isAdmin(admin)).thenReturn(true);
        // With V2 the result depends only on the scopes manager, which this test and the next set
        // each way.
        when(compatAPI.getCurrentVersion()).thenReturn(HipChatCompatAPIService.Version.V2);
        when(hipChatScopesManager.requiresManualLinkReinstallation()).thenReturn(true);
        assertTrue(condition.shouldUpdateHipChat());
    }

    @Test
    public void shouldNotUpdateIfHipChatIsUpToDate ()
    {
        when(compatAPI.isEnabled()).thenReturn(true);
        when(userManager.getRemoteUserKey()).thenReturn(admin);
        when(userManager.isAdmin(admin)).thenReturn(true);
        when(compatAPI.getCurrentVersion()).thenReturn(HipChatCompatAPIService.Version.V2);
        when(hipChatScopesManager.requiresManualLinkReinstallation()).thenReturn(false);
        assertFalse(condition.shouldUpdateHipChat());
    }
}
