// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.applinks.api;

import java.util.Objects;

public final class ApplicationId
{
    private final String id;

    public ApplicationId(String id)
    {
        this.id = Objects.requireNonNull(id, "id");
    }

    public String get()
    {
        return id;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ApplicationId && id.equals(((ApplicationId) o).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
