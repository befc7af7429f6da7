// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.confluence.security;

import com.atlassian.confluence.pages.Page;

import java.util.Collection;

/** The permissions of one type on one piece of content. */
public class ContentPermissionSet
{
    private final Page owningContent;
    private final Collection<ContentPermission> permissions;

    public ContentPermissionSet(Page owningContent, Collection<ContentPermission> permissions)
    {
        this.owningContent = owningContent;
        this.permissions = permissions;
    }

    public Page getOwningContent()
    {
        return owningContent;
    }

    public boolean contains(ContentPermission permission)
    {
        return permissions.contains(permission);
    }
}
