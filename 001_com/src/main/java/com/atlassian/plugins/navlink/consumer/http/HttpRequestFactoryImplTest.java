/*
 * Checks that HttpRequestFactoryImpl turns executeGetRequest into exactly one HttpClient.execute
 * call with an HttpGet and a handler, using the client it gets from its HttpClientFactory.
 */
package com.atlassian.plugins.navlink.consumer.http;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.junit.Before;
import org.junit.Test;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class HttpRequestFactoryImplTest
{
    private final UserAgentProperty userAgentProperty = mock(UserAgentProperty.class);
    private final HttpClientFactory clientFactory = mock(HttpClientFactory.class);
    private final HttpClient client = mock(HttpClient.class);
    private ResponseHandler<Object> responseHandler = mock(ResponseHandler.class);

    private final HttpRequestFactoryImpl factory = new HttpRequestFactoryImpl(clientFactory, userAgentProperty);

    @Before
    public void setUp() {
        // Every createHttpClient call returns the same mock, so the verify below sees the
        // execution however many times the factory is asked for a client.
        when(clientFactory.createHttpClient()).thenReturn(client);
    }

    @Test
    public void executeGetRequest() throws IOException {
        factory.executeGetRequest("http://example.com/rpc", responseHandler);

        // times(1) fails if the request is sent twice or retried.
        verify(client, times(1)).execute(any(HttpGet.class), any(ResponseHandler.class));
    }
}
