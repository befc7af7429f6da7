// Stand-in for the host product's login: HTTP Basic authentication against the user store; anonymous requests pass.
package com.atlassian.plugins.host;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class BasicAuthHandler extends Handler.Wrapper
{
    static final String USER_ATTRIBUTE = "host.user";

    private final Users users;

    public BasicAuthHandler(Users users, Handler handler)
    {
        super(handler);
        this.users = users;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception
    {
        String user = null;
        String authorization = request.getHeaders().get(HttpHeader.AUTHORIZATION);
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6))
        {
            String credentials = decode(authorization.substring(6).trim());
            int colon = credentials == null ? -1 : credentials.indexOf(':');
            if (colon < 0 || !users.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1)))
            {
                response.getHeaders().put(HttpHeader.WWW_AUTHENTICATE, "Basic realm=\"host\"");
                Response.writeError(request, response, callback, 401, "Wrong user name or password");
                return true;
            }
            user = credentials.substring(0, colon);
            request.setAttribute(USER_ATTRIBUTE, user);
        }
        users.setCurrent(user, authorization);
        try
        {
            return super.handle(request, response, callback);
        }
        finally
        {
            users.setCurrent(null, null);
        }
    }

    private static String decode(String encoded)
    {
        try
        {
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }
}
