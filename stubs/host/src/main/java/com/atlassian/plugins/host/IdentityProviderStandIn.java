// Stand-in for an external identity provider (a sign-in service, not rebuilt): its login page at <context path>/idp
// only says where the user would return after signing in.
package com.atlassian.plugins.host;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

public class IdentityProviderStandIn extends Handler.Wrapper
{
    private final String path;

    public IdentityProviderStandIn(String contextPath, Handler handler)
    {
        super(handler);
        this.path = contextPath + "/idp";
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception
    {
        if (!path.equals(request.getHttpURI().getPath()))
        {
            return super.handle(request, response, callback);
        }
        Fields.Field destination = Request.extractQueryParameters(request).get("destination");
        // No sign-in happens here; the page only names the destination, where an identity provider
        // would authenticate the user and redirect back to it.
        String page = "Identity provider (stand-in): sign in here, then return to "
                + (destination == null ? "the home page" : destination.getValue()) + "\n";
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/plain;charset=UTF-8");
        response.write(true, ByteBuffer.wrap(page.getBytes(StandardCharsets.UTF_8)), callback);
        return true;
    }
}
