/*
 * Base for page objects that block until their key elements exist: the @WaitUntil method passes
 * the subclass's locators and the injected Waiter to a strategy, which does the actual waiting.
 * Subclasses supply locators through getElementsToWaitFor and may use the two polling helpers,
 * which repeatedly run a condition against the driver until it holds or the configured timeout
 * passes. Waiter and PageBinder are field-injected, so every method that uses them needs an
 * instance that has gone through injection, such as one created by the page binder.
 */
package com.atlassian.plugins.hipchat.integration.pageobject;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.plugins.hipchat.integration.HipChatTestProperties;
import com.atlassian.webdriver.waiter.ExecutableWaiterQuery;
import com.atlassian.webdriver.waiter.FunctionQuery;
import com.atlassian.webdriver.waiter.Waiter;
import com.atlassian.webdriver.waiter.webdriver.function.ConditionFunction;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ElementReadyAwareHipChatAbstractPage implements ElementReadyAwarePage {
    private static final Logger logger = LoggerFactory.getLogger(ElementReadyAwareHipChatAbstractPage.class);

    private final ElementReadyWaiterStrategy waiterStrategy;

    @Inject
    private Waiter waiter;
    @Inject
    private PageBinder pageBinder;

    /**
     * Without an explicit strategy the page uses DefaultElementReadyWaiterStrategy, which requires
     * every listed element to exist.
     */
    protected ElementReadyAwareHipChatAbstractPage() {
        this(new DefaultElementReadyWaiterStrategy());
    }

    /**
     * Lets a subclass supply another waiting policy; the value is stored as given, with no null
     * check.
     */
    protected ElementReadyAwareHipChatAbstractPage(ElementReadyWaiterStrategy waiterStrategy) {
        this.waiterStrategy = waiterStrategy;
    }

    @Override
    @WaitUntil
    public void waitForElementsToLoad() {
        // The locator list is fetched from the subclass each time this runs, and the strategy
        // decides how to wait on it.
        waiterStrategy.waitForElementsToLoad(waiter, getElementsToWaitFor());
    }

    /**
     * Binds a new Page object by calling
     * {@link com.atlassian.pageobjects.PageBinder#bind(Class, Object...)}.
     */
    protected final <P extends Page> P bindPage(Class<P> pageClass) {
        return pageBinder.bind(pageClass);
    }

    /**
     * @return an Iterable of By objects describing the elements to wait for
     */
    protected abstract Iterable<By> getElementsToWaitFor();

    /**
     * Polls until the attribute equals the expected value; StringUtils.equals treats two nulls as
     * equal. A missing element makes that poll return false instead of throwing, so the wait keeps
     * polling until the timeout.
     */
    protected void waitUntilAttributeEquals(final By findBy, final String attribute, final String value) {
        FunctionQuery query = waiter.until(HipChatTestProperties.WEB_DRIVER_TIMEOUT, TimeUnit.MILLISECONDS).function(new ConditionFunction() {
            @Override
            public Boolean apply(WebDriver input) {
                try {
                    WebElement element = input.findElement(findBy);
                    String currentValue = element.getAttribute(attribute);
                    boolean matches = StringUtils.equals(value, currentValue);
                    // The values themselves may be secrets, so only the outcome is logged
                    logger.info("Attribute '" + attribute + "' matches expected value: " + matches);
                    return matches;
                } catch (NoSuchElementException e) {
                    return false;
                }
            };
        });
        ExecutableWaiterQuery waiterQuery = query.isTrue();
        waiterQuery.execute();
    }

    /**
     * Same polling pattern as waitUntilAttributeEquals but testing isEnabled; a null locator is
     * rejected by checkNotNull before any wait starts.
     */
    public final void waitForElementToBeEnabled(final By findBy) {
        Preconditions.checkNotNull(findBy);
        
        FunctionQuery query = waiter.until(HipChatTestProperties.WEB_DRIVER_TIMEOUT, TimeUnit.MILLISECONDS).function(new ConditionFunction() {
            @Override
            public Boolean apply(WebDriver input) {
                try {
                    WebElement element = input.findElement(findBy);
                    boolean enabled = element.isEnabled();
                    if (enabled) {
                        // Logs only on success, so false polls during a long wait produce no log
                        // lines.
                        logger.info("Element '" + findBy + " is now enabled.");
                    }
                    return enabled;
                } catch (NoSuchElementException e) {
                    return false;
                }
            };
        });
        
        ExecutableWaiterQuery waiterQuery = query.isTrue();
        waiterQuery.execute();
    }
}
