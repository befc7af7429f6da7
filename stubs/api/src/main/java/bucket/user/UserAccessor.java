// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package bucket.user;

import com.atlassian.user.Group;

public interface UserAccessor
{
    /** @return the group, or null when there is none of that name */
    Group getGroup(String name);

    Group createGroup(String name);
}
