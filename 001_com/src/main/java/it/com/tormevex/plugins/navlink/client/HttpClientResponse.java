/*
 * Performs a blocking HTTP GET with Commons HttpClient and exposes the executed method through the
 * SAL Response interface. retrieve sends the request, asking for JSON and adding Basic
 * authentication unless the user is the anonymous one, then wraps the finished method, and the
 * status and body getters delegate to it.
 */
package it.com.tormevex.plugins.navlink.client;

import com.atlassian.confluence.it.User;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

public class HttpClientResponse implements Response
{
    private final HttpMethod getMethod;

    /**
     * I/O failures during execution are rethrown as an unchecked RuntimeException, so callers
     * handle no checked exception from the request itself.
     */
    public static HttpClientResponse retrieve(User user, String url)
    {
        HttpClient httpClient = new HttpClient();
        HttpMethod getMethod = new GetMethod(url);
        getMethod.setRequestHeader("Accept", "application/json");
        // Compared by identity, so only the ANONYMOUS instance itself skips the Authorization
        // header.
        if (User.ANONYMOUS != user)
        {
            String basicAuth = HttpClientResponse.createAuthorization(user.getUsername(), user.getPassword());
            getMethod.setRequestHeader("Authorization", "Basic " + basicAuth);
        }
        try
        {
            httpClient.executeMethod(getMethod);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return new HttpClientResponse(getMethod);
    }

    public static String createAuthorization(String username, String password)
    {
        // Base64 of "username:password" using the platform default charset; for example "a" and
        // "b" give "YTpi".
        return new String(Base64.encodeBase64((username + ":" + password).getBytes()));
    }

    /**
     * The method must already have been executed, as retrieve does, before its status or body are
     * read.
     */
    public HttpClientResponse(HttpMethod getMethod)
    {
        this.getMethod = getMethod;
    }
    
    public int getStatusCode()
    {
        return getMethod.getStatusCode();
    }

    /**
     * Body read failures are converted to the checked SAL ResponseException.
     */
    public String getResponseBodyAsString() throws ResponseException
    {
        try
        {
            return getMethod.getResponseBodyAsString();
        }
        catch (IOException e)
        {
            throw new ResponseException(e);
        }
    }

    public InputStream getResponseBodyAsStream() throws ResponseException
    {
        try
        {
            return getMethod.getResponseBodyAsStream();
        }
        catch (IOException e)
        {
            throw new ResponseException(e);
        }
    }

    public <T> T getEntity(Class<T> entityClass) throws ResponseException
    {
        throw new UnsupportedOperationException("Implement me if you want to call me");
    }

    public String getStatusText()
    {
        return getMethod.getStatusText();
    }

    public boolean isSuccessful()
    {
        throw new UnsupportedOperationException("Implement me if you want to call me");
    }

    public String getHeader(String name)
    {
        throw new UnsupportedOperationException("Implement me if you want to call me");
    }

    public Map<String, String> getHeaders()
    {
        throw new UnsupportedOperationException("Implement me if you want to call me");
    }
}
