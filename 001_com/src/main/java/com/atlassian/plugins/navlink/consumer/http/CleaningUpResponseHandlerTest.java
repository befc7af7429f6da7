/*
 * Tests CleaningUpResponseHandler, which wraps another ResponseHandler, by checking that the
 * response entity's content stream gets closed in three cases. The wrapped handler either returns
 * normally, throws a RuntimeException or throws an IOException. The mocks form a chain from
 * response to entity to stream, and in every test the entity reports itself as streaming.
 */
package com.atlassian.plugins.navlink.consumer.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.junit.Before;
import org.junit.Test;

import static java.lang.Boolean.TRUE;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class CleaningUpResponseHandlerTest
{
    private final ResponseHandler<Object> delegatee = mock(ResponseHandler.class);
    private final HttpResponse httpResponse = mock(HttpResponse.class);
    private final HttpEntity httpEntity = mock(HttpEntity.class);
    private final InputStream inputStream = mock(InputStream.class);
    private final CleaningUpResponseHandler<?> handler = new CleaningUpResponseHandler(delegatee);

    @Before
    public void setUp() throws IOException {
        when(httpResponse.getEntity()).thenReturn(httpEntity);
        when(httpEntity.getContent()).thenReturn(inputStream);
        when(httpEntity.isStreaming()).thenReturn(TRUE);
    }

    @Test
    public void cleanUp() throws IOException {
        handler.handleResponse(httpResponse);

        verifyStreamIsClosed();
    }

    /**
     * The expected-exception annotation together with finally checks two things at once: the
     * wrapped handler's exception type comes through unchanged, and the stream was still closed.
     */
    @Test(expected = RuntimeException.class)
    public void cleanUpAfterRuntimeException() throws IOException {
        when(delegatee.handleResponse(any(HttpResponse.class))).thenThrow(new RuntimeException());

        try {
            handler.handleResponse(httpResponse);
        } finally {
            verifyStreamIsClosed();
        }
    }

    @Test(expected = IOException.class)
    public void cleanUpAfterIOException() throws IOException {
        when(delegatee.handleResponse(any(HttpResponse.class))).thenThrow(new IOException());

        try {
            handler.handleResponse(httpResponse);
        } finally {
            verifyStreamIsClosed();
        }
    }

    private void verifyStreamIsClosed() throws IOException {
        // atLeastOnce rather than times(1), so a handler that closes the stream more than once
        // still passes.
        verify(inputStream, atLeastOnce()).close();
    }
}
