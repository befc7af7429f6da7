/*
 * Waits until every locator in the given sequence matches an existing element, by folding all
 * locators into one chained waiter query that is executed once; an empty sequence starts no wait
 * at all.
 */
package com.atlassian.plugins.hipchat.integration.pageobject;

import com.atlassian.plugins.hipchat.integration.HipChatTestProperties;
import com.atlassian.webdriver.waiter.ExecutableWaiterQuery;
import com.atlassian.webdriver.waiter.Waiter;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.By;

public class DefaultElementReadyWaiterStrategy implements ElementReadyWaiterStrategy {

    @Override
    public void waitForElementsToLoad(Waiter waiter, Iterable<By> elements) {
        final Iterator<By> elementIter = elements.iterator();

        if (elementIter.hasNext()) {
            // The first locator opens the query with the configured timeout, read as milliseconds;
            // waitFor appends the rest before execute runs the combined query.
            waitFor(waiter.until(HipChatTestProperties.WEB_DRIVER_TIMEOUT, TimeUnit.MILLISECONDS).element(elementIter.next()).exists(), elementIter).execute();
        }

    }

    /**
     * Appends the remaining locators recursively with and(), so A, B, C becomes A exists and B
     * exists and C exists; recursion depth grows by one per locator.
     */
    private ExecutableWaiterQuery waitFor(ExecutableWaiterQuery query, Iterator<By> elementIter) {
        if (!elementIter.hasNext()) {
            return query;
        }

        return waitFor(query.and().element(elementIter.next()).exists(), elementIter);

    }
}
