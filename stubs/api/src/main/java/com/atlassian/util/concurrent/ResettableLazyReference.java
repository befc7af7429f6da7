// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.util.concurrent;

/** A value created on first use, and again on the first use after a reset. */
public abstract class ResettableLazyReference<T>
{
    private T value;

    protected abstract T create() throws Exception;

    public synchronized T get()
    {
        if (value == null)
        {
            try
            {
                value = create();
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        return value;
    }

    public synchronized void reset()
    {
        value = null;
    }
}
