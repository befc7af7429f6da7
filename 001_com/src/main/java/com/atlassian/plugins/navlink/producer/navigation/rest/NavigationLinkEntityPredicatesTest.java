/*
 * Checks the key-equality predicate by running it through Guava's lazy filter over four entities
 * with distinct keys. Because the creator gives every entity the same placeholder fields apart
 * from the key, the key is the only thing that can set them apart. Matching is by the key value
 * taken from an existing entity.
 */
package com.atlassian.plugins.navlink.producer.navigation.rest;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;

import static com.atlassian.plugins.navlink.producer.navigation.rest.NavigationLinkEntityCreator.createByKey;
import static org.hamcrest.collection.IsIterableContainingInOrder.contains;
import static org.junit.Assert.assertThat;

/**
 * This test class uses {@link Iterables#filter} with some {@link Predicate}s from
 * {@link NavigationLinkEntityPredicates}.
 *
 *
 * @see NavigationLinkEntityPredicates
 * @see Iterables#filter(Iterable, Predicate)
 */
public class NavigationLinkEntityPredicatesTest {

    private static final NavigationLinkEntity HOME = createByKey("home");
    private static final NavigationLinkEntity PROFILE = createByKey("profile");
    private static final NavigationLinkEntity ADMIN = createByKey("admin");
    private static final NavigationLinkEntity SYSADMIN = createByKey("sysadmin");

    /**
     * The list order is fixed, so the filtered result has a predictable sequence.
     */
    private static final List<NavigationLinkEntity> NAVIGATION_LINK_ENTITYS = Lists.newArrayList(HOME, PROFILE, ADMIN, SYSADMIN);

    @Test
    public void keyEqualsPredicate() throws Exception {
        // The filtered view is lazy, so it is copied into a list to evaluate the predicate once
        // and allow an in-order comparison.
        List<NavigationLinkEntity> filtered = Lists.newArrayList(
                Iterables.filter(NAVIGATION_LINK_ENTITYS, NavigationLinkEntityPredicates.keyEquals(HOME.getKey()))
        );

        // Exactly one entity, HOME, must match; PROFILE, ADMIN and SYSADMIN are excluded.
        assertThat(filtered, contains(HOME));
    }
}
