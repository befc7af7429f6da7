// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.confluence.security;

import java.util.Date;
import java.util.Objects;

/** A restriction of a page to a user or a group; equal when of the same type for the same user or group. */
public class ContentPermission
{
    public static final String VIEW_PERMISSION = "View";
    public static final String EDIT_PERMISSION = "Edit";

    private final String type;
    private final String userKey;
    private final String groupName;
    private Date creationDate;

    public ContentPermission(String type, String userKey, String groupName, Date creationDate)
    {
        this.type = type;
        this.userKey = userKey;
        this.groupName = groupName;
        this.creationDate = creationDate;
    }

    public static ContentPermission createGroupPermission(String type, String groupName)
    {
        return new ContentPermission(type, null, groupName, new Date());
    }

    public String getType()
    {
        return type;
    }

    public String getUserKey()
    {
        return userKey;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ContentPermission && type.equals(((ContentPermission) o).type)
                && Objects.equals(userKey, ((ContentPermission) o).userKey)
                && Objects.equals(groupName, ((ContentPermission) o).groupName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, userKey, groupName);
    }

    @Override
    public String toString()
    {
        return type + " for " + (groupName != null ? "group " + groupName : "user " + userKey);
    }
}
