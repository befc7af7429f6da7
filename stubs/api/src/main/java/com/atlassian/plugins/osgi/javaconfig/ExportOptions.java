// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugins.osgi.javaconfig;

import java.util.List;

public final class ExportOptions
{
    final List<Class<?>> types;

    private ExportOptions(List<Class<?>> types)
    {
        this.types = types;
    }

    /** Export under these types only. */
    public static ExportOptions as(Class<?>... types)
    {
        return new ExportOptions(List.of(types));
    }
}
