/*
 * Unit tests that pin the ordering rules of NavigationLinkComparator. Links from applications on a
 * known list come first, in that list's own order, then other named applications in name order,
 * then links with a null application name. When two links have the same application, the label
 * decides, and then the href. Every test checks both argument orders and expects exactly -1, 0 or
 * 1, not just the sign.
 */
package com.atlassian.plugins.navlink.producer.navigation;

import com.atlassian.plugins.navlink.producer.navigation.rest.NavigationLinkEntity;

import java.util.Comparator;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class NavigationLinkComparatorTest {

    Comparator<NavigationLink> comparator;

    @Before
    public void setUp() throws Exception {
        // A new comparator is created before each test, although the tests give it no state to
        // share.
        comparator = new NavigationLinkComparator();
    }

    @Test
    public void knownAppsAreOrdered() {
        NavigationLink jira = new NavigationLink(new NavigationLinkEntity(), "JIRA");
        NavigationLink confluence = new NavigationLink(new NavigationLinkEntity(), "Confluence");
        // The result is -1 even though the second name sorts first alphabetically. Known
        // applications therefore follow a fixed ranking, not name order.
        Assert.assertEquals(-1, comparator.compare(jira, confluence));
        Assert.assertEquals(1, comparator.compare(confluence, jira));
    }

    @Test
    public void knownAppsComparedWithUnknownApps() {
        NavigationLink stash = new NavigationLink(new NavigationLinkEntity(), "Stash");
        NavigationLink monkey = new NavigationLink(new NavigationLinkEntity(), "Monkey Trouser");
        // A name from the known list ranks ahead of any name outside it.
        Assert.assertEquals(-1, comparator.compare(stash, monkey));
        Assert.assertEquals(1, comparator.compare(monkey, stash));
    }

    @Test
    public void unknownAppsAreOrdered() {
        NavigationLink fish = new NavigationLink(new NavigationLinkEntity(), "Fish");
        NavigationLink monkey = new NavigationLink(new NavigationLinkEntity(), "Monkey Trouser");
        // Two names outside the known list: "Fish" comes before "Monkey Trouser", which matches
        // plain alphabetical comparison.
        Assert.assertEquals(-1, comparator.compare(fish, monkey));
        Assert.assertEquals(1, comparator.compare(monkey, fish));
    }

    @Test
    public void nullAppsAreOrdered() {
        NavigationLink nullApp = new NavigationLink(new NavigationLinkEntity(), null);
        NavigationLink bamboo = new NavigationLink(new NavigationLinkEntity(), "Bamboo");
        // A null application name sorts after a named one, and the comparator must accept null
        // here without throwing.
        Assert.assertEquals(-1, comparator.compare(bamboo, nullApp));
        Assert.assertEquals(1, comparator.compare(nullApp, bamboo));
    }

    @Test
    public void sameAppOrderedByLabel() {
        NavigationLinkEntity bitbucketEntity = new NavigationLinkEntity();
        bitbucketEntity.setLabel("Bitbucket");
        NavigationLinkEntity bitbucketMonkeyEntity = new NavigationLinkEntity();
        bitbucketMonkeyEntity.setLabel("Monkey Bitbucket");

        NavigationLink bitbucket = new NavigationLink(bitbucketEntity, "Bitbucket");
        NavigationLink bitbucketMonkey = new NavigationLink(bitbucketMonkeyEntity, "Bitbucket");
        // Both links share the application name, so the label decides: "Bitbucket" comes before
        // "Monkey Bitbucket".
        Assert.assertEquals(-1, comparator.compare(bitbucket, bitbucketMonkey));
        Assert.assertEquals(1, comparator.compare(bitbucketMonkey, bitbucket));
    }

    @Test
    public void sameAppAndLabelOrderedByUrl() {
        NavigationLinkEntity fecruEntity1 = new NavigationLinkEntity();
        fecruEntity1.setLabel("FECRU");
        fecruEntity1.setHref("http://alpha.example");
        NavigationLinkEntity fecruEntity2 = new NavigationLinkEntity();
        fecruEntity2.setLabel("FECRU");
        fecruEntity2.setHref("http://monkey.fecru.com");

        NavigationLink fecru1 = new NavigationLink(fecruEntity1, "FishEye / Crucible");
        NavigationLink fecru2 = new NavigationLink(fecruEntity2, "FishEye / Crucible");
        Assert.assertEquals(-1, comparator.compare(fecru1, fecru2));
        Assert.assertEquals(1, comparator.compare(fecru2, fecru1));
    }

    @Test
    public void sameLinkIsEqual() {
        NavigationLinkEntity hipChatEntity = new NavigationLinkEntity();
        hipChatEntity.setLabel("HipChat");
        hipChatEntity.setHref("http://hipchat.com");

        // The two links are distinct objects built on one entity with the same application name,
        // so a result of 0 both ways shows that object identity plays no part.
        NavigationLink hipChat1 = new NavigationLink(hipChatEntity, "HipChat");
        NavigationLink hipChat2 = new NavigationLink(hipChatEntity, "HipChat");
        Assert.assertEquals(0, comparator.compare(hipChat1, hipChat2));
        Assert.assertEquals(0, comparator.compare(hipChat2, hipChat1));
    }

}
