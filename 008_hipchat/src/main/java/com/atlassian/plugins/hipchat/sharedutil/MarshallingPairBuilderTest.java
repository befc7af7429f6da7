/*
 * Round-trips a value through the marshaller and unmarshaller built by MarshallingPairBuilder,
 * once for a plain class and once wrapped in an Option, and compares the one field of the result.
 */
package com.atlassian.plugins.hipchat.sharedutil;

import com.atlassian.fugue.Option;
import com.atlassian.marshalling.api.MarshallingPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;

@RunWith (MockitoJUnitRunner.class)
public class MarshallingPairBuilderTest
{
    private HipChatSessionStorage sessionStorage;

    // The single public field is the only state the tests compare after the round trip.
    public static class Data
    {
        public String value;
    }

    @Test
    public void testBuildFor()
    {
        MarshallingPair<Data> marshallingPair = MarshallingPairBuilder.buildFor(Data.class);

        Data data = new Data();
        data.value = "something";

        byte[] binary = marshallingPair.getMarshaller().marshallToBytes(data);

        Data unmarshalled = marshallingPair.getUnmarshaller().unmarshallFrom(binary);

        assertEquals(data.value, unmarshalled.value);
    }

    @Test
    public void testBuildWithOptionFor()
    {
        MarshallingPair<Option<Data>> marshallingPair = MarshallingPairBuilder.buildWithOptionFor(Data.class);

        Data data = new Data();
        data.value = "something";

        byte[] binary = marshallingPair.getMarshaller().marshallToBytes(Option.option(data));

        Option<Data> unmarshalled = marshallingPair.getUnmarshaller().unmarshallFrom(binary);

        // The test expects the Option to come back filled, since get is called on it directly.
        assertEquals(data.value, unmarshalled.get().value);
    }

}
