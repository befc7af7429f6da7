/*
 * Tests the REST resource that serves navigation links. getItems takes every entity from the link
 * service and returns a response whose body is a map. Under "items" that map holds the entities
 * grouped by their menu-item key. The response also carries a Cache-Control header. Each test
 * stubs the service mock's all() result, calls getItems, and unpacks the body through
 * extractGetItemsResponse. It then checks the grouping or the header.
 */
package com.atlassian.plugins.navlink.producer.navigation.rest;

import com.atlassian.plugins.navlink.producer.navigation.services.NavigationLinkService;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.junit.Test;

import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.collection.IsIterableContainingInAnyOrder.containsInAnyOrder;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Test cases for {@code NavigationResource} class
 *
 */
public class NavigationResourceTest {

    private static final MenuItemKey HOME_NAVIGATION_KEY = new MenuItemKey("home");
    private static final MenuItemKey ADMIN_NAVIGATION_KEY = new MenuItemKey("admin");

    /**
     * Both home links share the key "home" but have different ids, so together they test grouping
     * several entities under one key; the admin link supplies a second, distinct key.
     */
    private static final NavigationLinkEntity HOME_PRODUCT_A_LINK = createNavigationLinkEntity("10", HOME_NAVIGATION_KEY.get());
    private static final NavigationLinkEntity HOME_PRODUCT_B_LINK = createNavigationLinkEntity("11", HOME_NAVIGATION_KEY.get());
    private static final NavigationLinkEntity ADMIN_LINK = createNavigationLinkEntity("20", ADMIN_NAVIGATION_KEY.get());

    private final NavigationLinkService navigationLinkServiceMock = mock(NavigationLinkService.class);
    /**
     * The resource reads from the service mock, so the service stub set in each test decides what
     * getItems sees.
     */
    private final NavigationResource resource = new NavigationResource(navigationLinkServiceMock);

    /*
     * getItems()
     */
    @Test
    public void getItemsNoNavigationLinks() {
        givenZeroNavigationLinkEntities();

        final Map<MenuItemKey, Collection<NavigationLinkEntity>> result = extractGetItemsResponse(resource.getItems());

        assertTrue(result.isEmpty());
    }

    @Test
    public void getItemsOneNavigationLink() {
        givenNavigationLinkEntities(HOME_PRODUCT_A_LINK);

        final Map<MenuItemKey, Collection<NavigationLinkEntity>> result = extractGetItemsResponse(resource.getItems());

        assertThat(result.size(), is(1));
        assertHasEntry(result, HOME_NAVIGATION_KEY, HOME_PRODUCT_A_LINK);
    }

    @Test
    public void getItemsTwoNavigationLinksWithDifferentKeys() {
        givenNavigationLinkEntities(HOME_PRODUCT_A_LINK, ADMIN_LINK);

        final Map<MenuItemKey, Collection<NavigationLinkEntity>> result = extractGetItemsResponse(resource.getItems());

        assertThat(result.size(), is(2));
        assertHasEntry(result, HOME_NAVIGATION_KEY, HOME_PRODUCT_A_LINK);
        assertHasEntry(result, ADMIN_NAVIGATION_KEY, ADMIN_LINK);
    }

    @Test
    public void getItemsTwoNavigationLinksWithSameKeys() {
        givenNavigationLinkEntities(HOME_PRODUCT_A_LINK, HOME_PRODUCT_B_LINK);

        final Map<MenuItemKey, Collection<NavigationLinkEntity>> result = extractGetItemsResponse(resource.getItems());

        assertThat(result.size(), is(1));
        // Two entities with the same key collapse into one map entry holding both, so the map size
        // stays 1.
        assertHasEntry(result, HOME_NAVIGATION_KEY, HOME_PRODUCT_A_LINK, HOME_PRODUCT_B_LINK);
    }

    @Test
    public void getItemsSetsMaxAgeCacheControl() {
        givenZeroNavigationLinkEntities();

        final Response response = resource.getItems();

        // The expected max-age is 600 seconds, which the resource must set even when there are no
        // links.
        assertMaxAge(response, 600);
    }

    /*
     * Assertions
     */
    private void assertMaxAge(Response response, int maxAgeInSeconds) {
        final MultivaluedMap<String, Object> metadata = response.getMetadata();
        assertNotNull(metadata);

        // The header is looked up by its literal name and must hold exactly one value. That value
        // is a CacheControl object rather than a rendered string.
        final List<Object> cacheControlValues = metadata.get("Cache-Control");
        assertNotNull(cacheControlValues);
        assertThat(cacheControlValues.size(), is(1));

        final Object cacheControlObject = cacheControlValues.get(0);
        assertThat(cacheControlObject, is(instanceOf(CacheControl.class)));

        final CacheControl cacheControl = (CacheControl) cacheControlObject;
        assertThat(cacheControl.getMaxAge(), is(maxAgeInSeconds));
    }

    /*
     * Given
     */
    private void givenZeroNavigationLinkEntities() {
        // An empty set drives the case where getItems must return an empty items map.
        when(navigationLinkServiceMock.all()).thenReturn(Collections.<NavigationLinkEntity>emptySet());
    }

    private void givenNavigationLinkEntities(@Nonnull NavigationLinkEntity... linkEntities) {
        // A hash set gives no iteration order, which is why entry contents are checked without
        // regard to order.
        when(navigationLinkServiceMock.all()).thenReturn(Sets.newHashSet(linkEntities));
    }

    /*
     * Then
     */
    private static void assertHasEntry(@Nonnull Map<MenuItemKey, Collection<NavigationLinkEntity>> result,
                                       @Nonnull MenuItemKey key,
                                       @Nonnull NavigationLinkEntity... linkEntities) {
        assertThat(result, hasKey(key));

        Collection<NavigationLinkEntity> navigationLinkEntities = result.get(key);
        // The size check rejects duplicates or extra entities that containsInAnyOrder alone would
        // report less directly.
        assertThat(navigationLinkEntities.size(), is(linkEntities.length));
        assertThat(navigationLinkEntities, containsInAnyOrder(linkEntities));
    }

    /*
     * Helpers
     */
    @Nonnull
    private static NavigationLinkEntity createNavigationLinkEntity(@Nonnull String id, @Nonnull String key) {
        // Only id and key are set; the tests look at nothing else, and the ids keep same-key
        // entities distinct.
        NavigationLinkEntity navigationLinkEntity = new NavigationLinkEntity();
        navigationLinkEntity.setId(new NavigationLinkId(id));
        navigationLinkEntity.setKey(new MenuItemKey(key));
        return navigationLinkEntity;
    }

    @Nonnull
    private Map<MenuItemKey, Collection<NavigationLinkEntity>> extractGetItemsResponse(@Nullable Response response) {
        assertNotNull(response);

        final Object entity = response.getEntity();
        assertNotNull(entity);
        assertThat(entity, is(instanceOf(Map.class)));

        // The cast is unchecked because generic types are erased at runtime, so wrong key or value
        // types would only fail later, when elements are used.
        @SuppressWarnings("unchecked") final Map<String, Map<MenuItemKey, Collection<NavigationLinkEntity>>> payload
                = (Map<String, Map<MenuItemKey, Collection<NavigationLinkEntity>>>) entity;
        // The grouped links must sit under the "items" key of the response body; a missing key
        // fails here rather than as a null later.
        assertThat(payload, hasKey("items"));

        final Map<MenuItemKey, Collection<NavigationLinkEntity>> items = payload.get("items");
        assertNotNull(items);

        return items;
    }
}
