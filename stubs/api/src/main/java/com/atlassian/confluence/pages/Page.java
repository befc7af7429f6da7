// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A wiki page and the content permissions that restrict it. */
public class Page
{
    private final long id;
    private final List<ContentPermission> permissions;

    public Page(long id, List<ContentPermission> permissions)
    {
        this.id = id;
        this.permissions = permissions;
    }

    public long getId()
    {
        return id;
    }

    /** The page's permissions of that type ("View" or "Edit"); empty when the page has none. */
    public ContentPermissionSet getContentPermissionSet(String type)
    {
        return new ContentPermissionSet(this, permissions.stream().filter(p -> p.getType().equals(type))
                .collect(Collectors.toList()));
    }

    public List<ContentPermission> getPermissions()
    {
        return new ArrayList<>(permissions);
    }

    @Override
    public String toString()
    {
        return "Page[" + id + "]";
    }
}
