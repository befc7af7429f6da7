/*
 * Checks that CachingHttpClientFactory does not reuse one HttpClient: two back-to-back
 * createHttpClient calls must yield two distinct objects.
 */
package com.atlassian.plugins.navlink.consumer.http;

import org.apache.http.client.HttpClient;
import org.junit.Test;

import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertThat;

public class CachingHttpClientFactoryTest
{
    private final HttpClientFactory factory = new CachingHttpClientFactory();

    @Test
    public void newClientsOnSubsequentCalls() {
        final HttpClient firstHttpClient = factory.createHttpClient();
        final HttpClient secondHttpClient = factory.createHttpClient();

        // Identity, not equality, is compared, so two equal but separate clients still pass.
        assertThat(firstHttpClient, is(not(sameInstance(secondHttpClient))));
    }
}
