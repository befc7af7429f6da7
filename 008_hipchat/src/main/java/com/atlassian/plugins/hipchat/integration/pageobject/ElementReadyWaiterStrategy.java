/*
 * Lets a page choose how it waits for a set of located elements.
 */
package com.atlassian.plugins.hipchat.integration.pageobject;

import com.atlassian.webdriver.waiter.Waiter;

import org.openqa.selenium.By;

public interface ElementReadyWaiterStrategy {

    void waitForElementsToLoad(Waiter waiter, Iterable<By> elements);

}
