/*
 * Tests DefaultHipChatUserManager against a mocked HipChat API whose user and session services
 * hand back already-completed successful promises. setUp routes hipchatAPI.users() and sessions()
 * to the service mocks and stubs createUser, generatePasswordToken and getUser for any arguments.
 * Each test then drives one manager method, createNewSystemUser or deleteUserAccount, verifies the
 * service call it made and checks the returned Result. The stubs must be in place before a test
 * runs, because the manager reaches the services only through hipchatAPI.
 */
package com.atlassian.plugins.hipchat.spi.impl;

import com.atlassian.hipchat.api.HipChatAPI;
import com.atlassian.hipchat.api.HipChatScope;
import com.atlassian.hipchat.api.Result;
import com.atlassian.hipchat.api.session.GenerateTokenResult;
import com.atlassian.hipchat.api.session.SessionService;
import com.atlassian.hipchat.api.users.CreateUserResult;
import com.atlassian.hipchat.api.users.User;
import com.atlassian.hipchat.api.users.UserService;
import com.atlassian.plugins.hipchat.spi.HipChatUserManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.anyVararg;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class DefaultHipChatUserConfigurationManagerTest
{
    @Mock private HipChatAPI hipchatAPI;
    @Mock private SessionService sessionService;
    @Mock private UserService userService;

    @Mock private ApplicationProperties applicationProperties;

    private HipChatUserManager hipchatUserManager;
    /**
     * Set in setUp and compared in testCreateUser against the token carried by the returned
     * configuration.
     */
    private String token;

    @Before
    public void setUp() throws Exception
    {
        hipchatUserManager = new DefaultHipChatUserManager();

        when(hipchatAPI.users()).thenReturn(userService);
        when(hipchatAPI.sessions()).thenReturn(sessionService);

        token = "token";
        // Only the first argument, the token string, is checked later.
        GenerateTokenResult tokenResult = new GenerateTokenResult(token, -1, "", "", "", "", "");
        final CreateUserResult createUserResult = new CreateUserResult("0", ImmutableMap.<String,Object>of());
        // Returned from getUser for any id, so any lookup the manager makes after creating the
        // user succeeds.
        final User result = new User("0", "", "", "", new Date(), "", "", "", "", "", false, "", false, false, new User.Group(0, ""), User.Presence.OFFLINE, ImmutableMap.<String,Object>of());

        // Matchers accept every argument value, so whatever name, email or password the manager
        // builds, the call returns a completed success.
        when(userService.createUser(anyString(), anyString(), anyString(), anyBoolean(), anyString(), anyString(), anyString())).thenReturn(success(createUserResult));
        // The cast on anyVararg makes the matcher bind to the HipChatScope varargs parameter, so
        // the stub matches however many scopes are requested.
        when(sessionService.generatePasswordToken(anyString(), anyString(), (HipChatScope[]) anyVararg())).thenReturn(success(tokenResult));
        when(userService.getUser(anyString())).thenReturn(success(result));
    }


    @Test
    public void testCreateUser() throws Exception
    {
        when(applicationProperties.getDisplayName()).thenReturn("Site");
        Result<HipChatUserManager.HipChatUserConfiguration> createResult = hipchatUserManager.createNewSystemUser(hipchatAPI);

        ArgumentCaptor<String> userName = ArgumentCaptor.forClass(String.class);
        // verify also fails the test unless createUser was called exactly once, and the captor
        // records the user name the manager chose.
        verify(userService).createUser(userName.capture(), anyString(), anyString(), anyBoolean(), anyString(), anyString(), anyString());

        assertTrue(createResult.isSuccess());
        HipChatUserManager.HipChatUserConfiguration user = createResult.success();
        assertEquals(user.getToken(), token);
        // The expected name is a fixed literal and does not contain the stubbed display name
        // "Site".
        assertEquals("confluence system", userName.getValue());
    }

    @Test
    public void testCreateUserExtendName() throws Exception
    {
        when(applicationProperties.getDisplayName()).thenReturn("Site");
        Result<HipChatUserManager.HipChatUserConfiguration> createResult = hipchatUserManager.createNewSystemUser(hipchatAPI);

        ArgumentCaptor<String> userName = ArgumentCaptor.forClass(String.class);
        // Only checks that createUser happened once and the result is a success; the captured name
        // is not asserted.
        verify(userService).createUser(userName.capture(), anyString(), anyString(), anyBoolean(), anyString(), anyString(), anyString());

        assertTrue(createResult.isSuccess());
    }

    @Test
    public void testDeleteUser() throws ExecutionException, InterruptedException
    {
        String username = "username";
        // The stub matches only this exact name, so any other name makes deleteUser return
        // Mockito's default null instead of a promise.
        when(userService.deleteUser("username")).thenReturn(successVoid());
        Result<Void> result = hipchatUserManager.deleteUserAccount(hipchatAPI, username);

        verify(userService).deleteUser("username");
        assertTrue(result.isSuccess());
    }

    /**
     * Promises.promise yields an already-completed promise, so any blocking read of it inside the
     * manager returns at once with the success value.
     */
    private <T> Promise<Result<T>> success(T result)
    {
        return Promises.promise(Result
                .success(result));
    }

    /**
     * The Void variant, used for deleteUser, whose success carries no value.
     */
    private Promise<Result<Void>> successVoid()
    {
        return Promises.promise(Result.successVoid());
    }
}
