/*
 * A Mockito Answer that returns the invocation's first argument with a fixed prefix prepended by
 * string concatenation, or null when that argument is null.
 */
package com.atlassian.plugins.navlink.testing.mocks.answers;

import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class PrefixInputStringWith implements Answer<Object>
{
    private final String prefix;

    public PrefixInputStringWith(String prefix)
    {
        this.prefix = prefix;
    }

    @Override
    public Object answer(final InvocationOnMock invocation) throws Throwable
    {
        return invocation.getArguments()[0] != null ? prefix + invocation.getArguments()[0] : null;
    }
}
