// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.confluence.security.persistence.dao;

import com.atlassian.confluence.security.ContentPermissionSet;

public interface ContentPermissionSetDao
{
    /** @return the content permission set with that ID, or null */
    ContentPermissionSet getById(long id);
}
