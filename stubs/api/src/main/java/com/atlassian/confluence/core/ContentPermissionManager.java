// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;

public interface ContentPermissionManager
{
    /** Adds the permission to the page's permission set of its type, creating the set if the page has none. */
    void addContentPermission(ContentPermission permission, Page page);
}
