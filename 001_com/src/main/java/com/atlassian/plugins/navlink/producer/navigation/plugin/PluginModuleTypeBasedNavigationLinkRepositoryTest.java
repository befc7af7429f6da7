/*
 * Tests that the repository turns the enabled navigation-link module descriptors reported by the
 * plugin accessor into their link entities. Each test first stubs the accessor with a chosen list
 * of descriptors through givenModuleDescriptors, then calls all() or matching() and checks the
 * entities that come back. The setUp stubs link each descriptor mock to its entity mock and give
 * each entity a distinct key. The matching test depends on those keys to filter by predicate.
 * Order matters: results are compared in sequence, so the repository is expected to keep the
 * accessor's descriptor order.
 */
package com.atlassian.plugins.navlink.producer.navigation.plugin;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.navlink.producer.navigation.rest.MenuItemKey;
import com.atlassian.plugins.navlink.producer.navigation.rest.NavigationLinkEntity;
import com.atlassian.plugins.navlink.producer.navigation.rest.NavigationLinkEntityPredicates;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.collection.IsIterableContainingInOrder.contains;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class PluginModuleTypeBasedNavigationLinkRepositoryTest {
    /**
     * Named mocks make failure messages show which descriptor or entity was involved instead of a
     * generic mock name.
     */
    private final NavigationLinkModuleDescriptor firstModuleDescriptorMock = mock(NavigationLinkModuleDescriptor.class, "first-module-descriptor");
    private final NavigationLinkModuleDescriptor secondModuleDescriptorMock = mock(NavigationLinkModuleDescriptor.class, "second-module-descriptor");

    private final NavigationLinkEntity firstNavigationLinkEntityMock = mock(NavigationLinkEntity.class, "first-entity");
    private final NavigationLinkEntity secondNavigationLinkEntityMock = mock(NavigationLinkEntity.class, "second-entity");

    private final PluginAccessor pluginAccessorMock = mock(PluginAccessor.class);
    /**
     * The repository is built before any stubbing, so it only sees descriptors because the
     * accessor mock answers at call time with whatever the current test stubbed.
     */
    private final PluginModuleTypeBasedNavigationLinkRepository repository = new PluginModuleTypeBasedNavigationLinkRepository(pluginAccessorMock);

    @Before
    public void setUp() {
        // Each descriptor yields its own entity, and the key stubs give the predicate in
        // withCriteria something to compare; without them getKey() would return null.
        when(firstModuleDescriptorMock.getModule()).thenReturn(firstNavigationLinkEntityMock);
        when(firstNavigationLinkEntityMock.getKey()).thenReturn(new MenuItemKey("first"));

        when(secondModuleDescriptorMock.getModule()).thenReturn(secondNavigationLinkEntityMock);
        when(secondNavigationLinkEntityMock.getKey()).thenReturn(new MenuItemKey("second"));
    }

    @Test
    public void noElement() {
        givenModuleDescriptors();
        Iterable<NavigationLinkEntity> iterable = repository.all();
        assertNotNull(iterable);
        // An empty descriptor list must still give a non-null iterable, just one with no elements.
        assertFalse(iterable.iterator().hasNext());
    }

    @Test
    public void oneElement() {
        givenModuleDescriptors(firstModuleDescriptorMock);
        Iterable<NavigationLinkEntity> iterable = repository.all();
        thenExpectEntities(iterable, firstNavigationLinkEntityMock);
    }

    @Test
    public void multipleElements() {
        givenModuleDescriptors(firstModuleDescriptorMock, secondModuleDescriptorMock);
        Iterable<NavigationLinkEntity> iterable = repository.all();
        thenExpectEntities(iterable, firstNavigationLinkEntityMock, secondNavigationLinkEntityMock);
    }

    @Test
    public void withCriteria() {
        givenModuleDescriptors(firstModuleDescriptorMock, secondModuleDescriptorMock);
        // Of the two descriptors only the one whose entity key is "second" should survive the key
        // predicate.
        Iterable<NavigationLinkEntity> iterable = repository.matching(NavigationLinkEntityPredicates.keyEquals(new MenuItemKey("second")));
        thenExpectEntities(iterable, secondNavigationLinkEntityMock);
    }

    private void givenModuleDescriptors(@Nonnull NavigationLinkModuleDescriptor... moduleDescriptors) {
        // With no arguments the varargs array is empty, so the accessor reports an empty list;
        // this is how noElement sets up its case.
        when(pluginAccessorMock.getEnabledModuleDescriptorsByClass(NavigationLinkModuleDescriptor.class)).thenReturn(Arrays.asList(moduleDescriptors));
    }

    private void thenExpectEntities(@Nullable Iterable<NavigationLinkEntity> iterable,
                                    @Nonnull NavigationLinkEntity... entities) {
        assertNotNull(iterable);
        List<NavigationLinkEntity> all = Lists.newArrayList(iterable);
        // The in-order matcher checks exact count and sequence, so an extra, missing or reordered
        // entity fails the test.
        assertThat(all, contains(entities));
    }
}
