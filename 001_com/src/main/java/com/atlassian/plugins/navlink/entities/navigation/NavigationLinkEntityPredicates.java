/*
 * Guava predicates for filtering navigation link entities, either by menu key or by whether a
 * given user may see a link at its visibility level.
 */
package com.atlassian.plugins.navlink.entities.navigation;

import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Predicate;

public class NavigationLinkEntityPredicates {

    public static Predicate<NavigationLinkEntity> keyEquals(MenuItemKey key) {
        return new ByKey(key);
    }


    private static class ByKey implements Predicate<NavigationLinkEntity> {
        private final MenuItemKey key;

        public ByKey(MenuItemKey key)
        {
            this.key = key;
        }

        @Override
        public boolean apply(NavigationLinkEntity navigationLink)
        {
            // equals is called on the key given to keyEquals, so that key must not be null, or
            // apply throws a NullPointerException.
            return key.equals(navigationLink.getKey());
        }
    };

    public static Predicate<NavigationLinkEntity> isVisibleTo(String userName, UserManager userManager) {
        return new IsVisibleTo(userName, userManager);
    }

    private static class IsVisibleTo implements Predicate<NavigationLinkEntity> {
        private final String userName;
        private final UserManager userManager;

        public IsVisibleTo(String userName, UserManager userManager) {
            this.userName = userName;
            this.userManager = userManager;
        }

        @Override
        public boolean apply(NavigationLinkEntity navigationLink) {
            // A link whose visibility is null makes this switch throw a NullPointerException.
            // SYSADMIN and ADMIN defer to UserManager, USER needs only a non-null user name, and
            // ALL also admits a null name. The default branch is reached only if the enum gains a
            // fifth value.
            switch (navigationLink.getVisibility())
            {
                case SYSADMIN:
                    return userManager.isSystemAdmin(userName);
                case ADMIN:
                    return userManager.isAdmin(userName);
                case USER:
                    return userName != null;
                case ALL:
                    return true;
                default:
                    throw new UnsupportedOperationException("Unknown visibility setting: " + navigationLink.getVisibility());
            }
        }
    };
}
