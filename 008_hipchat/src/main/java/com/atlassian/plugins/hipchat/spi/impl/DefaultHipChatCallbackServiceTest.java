/*
 * Builds HS256 JWTs with the Nimbus writer and checks which ones
 * DefaultHipChatCallbackService.isValidJwtToken accepts. The mocked link provider maps the issuer
 * theIss to a link whose add-on secret is secret, so validity depends on the signing secret chosen
 * and on whether the exp and iat claims are present.
 */
package com.atlassian.plugins.hipchat.spi.impl;

import com.atlassian.fugue.Option;
import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.core.writer.NimbusJwtWriterFactory;
import com.atlassian.jwt.writer.JwtWriter;
import com.atlassian.jwt.writer.JwtWriterFactory;
import com.atlassian.plugins.hipchat.api.HipChatCallbackService;
import com.atlassian.plugins.hipchat.api.HipChatLink;
import com.atlassian.plugins.hipchat.api.link.HipChatLinkProvider;

import java.util.Date;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith (MockitoJUnitRunner.class)
public class DefaultHipChatCallbackServiceTest
{
    @Mock
    private HipChatLinkProvider mockLinkProvider;

    @Mock
    private HipChatLink mockHipChatLink;

    private HipChatCallbackService hipChatCallbackService;

    private String timePayload;

    @Before
    public void setup()
    {
        hipChatCallbackService = new DefaultHipChatCallbackService(mockLinkProvider);
        
        // use this to generate a current timestamp jwt token that expires in 1s
        long t = new Date().getTime();
        // Both claims come from Date.getTime, in milliseconds, with exp 1000 above iat; the
        // fragment ends in a comma and newline so it can sit before the iss member.
        timePayload = "  \"exp\": " + (t+1000) + ",\n" +
                "  \"iat\": " + t + ",\n";
    }

    @Test
    public void testGoodJwtToken()
    {
        
        TestCase.assertTrue(testJwt("secret", timePayload));
    }

    @Test
    public void testBadJwtToken()
    {
        // Signed with a secret other than the link's, so the signature check must fail.
        Assert.assertFalse(testJwt("rubbish", timePayload));
    }

    @Test
    public void testNoTimestamp()
    {
        // An empty extra payload leaves the token without exp and iat, which the service must
        // reject even with the right secret.
        Assert.assertFalse(testJwt("secret", ""));
    }

    private boolean testJwt(String signingSecret, String extraPayload)
    {
        // The stubs answer only for the issuer theIss, which the token built below carries.
        Mockito.when(mockLinkProvider.getLinkByOAuthId("theIss")).thenReturn(Option.<HipChatLink>some(mockHipChatLink));
        Mockito.when(mockHipChatLink.getAddOnSecret()).thenReturn("secret");

        JwtWriterFactory writerFactory = new NimbusJwtWriterFactory();
        JwtWriter writer = writerFactory.macSigningWriter(SigningAlgorithm.HS256, signingSecret);

        // The extra payload is spliced in before the last member, so the JSON stays valid both
        // when it is empty and when it adds the two timestamp claims.
        String token = writer.jsonToJwt("{\n" +
                " \"context\": { \"room_id\" : \"1234\" },\n" +
                "  \"sub\": \"1234567890\",\n" +
                "  \"name\": \"John Doe\",\n" +
                "  \"admin\": true,\n" +
                extraPayload +
                "  \"iss\": \"theIss\"\n" +
                "}\n");

        return hipChatCallbackService.isValidJwtToken(token);
    }
}
