package com.atlassian.plugins.hipchat.integration.pageobject;

import com.atlassian.pageobjects.Page;

/**
 * A page that waits for its elements to load
 *
 */
public interface ElementReadyAwarePage extends Page {

    /**
     * Waits for all of the elements of this page to load before returning.
     */
    void waitForElementsToLoad();

}
