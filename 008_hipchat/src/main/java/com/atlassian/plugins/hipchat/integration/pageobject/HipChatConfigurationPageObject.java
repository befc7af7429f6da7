/*
 * Drives the product's HipChat configuration page through installing and uninstalling the HipChat
 * link, with the cloud service or a self-hosted server chosen by test properties. installHipChat
 * runs three steps in order: start the install, sign in if the email field appears, then approve
 * in the HipChat dialogs, trying the newer install dialog first and the older one as a fallback.
 * Every wait passes through the private waitUntil, which wraps a WebDriverWait and retries only
 * when the failure message starts with one specific text.
 */
package com.atlassian.plugins.hipchat.integration.pageobject;

import com.atlassian.fugue.Option;
import com.atlassian.hipchat.api.Result;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.plugins.hipchat.api.routes.HipChatLinkRoutesProvider;
import com.atlassian.plugins.hipchat.install.HipChatLinkState;
import com.atlassian.plugins.hipchat.integration.HipChatTestProperties;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.inject.Inject;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;
import org.openqa.selenium.support.How;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HipChatConfigurationPageObject implements Page {
    private static final Logger logger = LoggerFactory.getLogger(HipChatConfigurationPageObject.class);

    /**
     * Retries allowed on top of the first wait in waitUntil: EXTENDED_RETRY_COUNT of 2 allows up
     * to three waits in all, but only for the matching error message.
     */
    private static final int STANDARD_RETRY_COUNT = 1;
    private static final int EXTENDED_RETRY_COUNT = 2;
    private static final String UNINSTALL_BUTTON_ID = "hipchat-uninstall";

    private final HipChatLinkRoutesProvider routes;

    @FindBy(id = "enable-btf-install")
    private WebElement enableBtfButton;

    @FindBy(id = "btf-url")
    private WebElement btfUrlInput;

    @FindBy(id = "btf-install")
    private WebElement btfInstallButton;

    @FindBy(id = "hipchat-install")
    private WebElement installButton;

    @FindBy(id = UNINSTALL_BUTTON_ID)
    private WebElement uninstallButton;

    /**
     * findElement-style lookup takes the first element with this class; uninstallHipChat waits for
     * the remove-link dialog to be displayed before clicking it.
     */
    @FindBy(className = "button-panel-button")
    private WebElement uninstallConfirmationDialogButton;

    @FindBy(how = How.CSS, css = ".button-panel-button.install-accept-button")
    private WebElement hipchatInstallButton;

    // the pick a room dialog
    @FindBy(how = How.CSS, css = ".pick-a-room-dialog .continue-button")
    private WebElement newIntegrationContinueButton;

    @FindBy(how = How.CSS, css = ".install-dialog .install-button")
    private WebElement newIntegrationInstallButton;

    @FindBy(how = How.CSS, css = ".uninstall-dialog .uninstall-button")
    private WebElement newIntegrationUninstallButton;

    @FindBy(id = "signin")
    private WebElement signInButton;

    @FindBy(id = "sign_up")
    private WebElement signupButton;

    @FindBy(id = "sign_in")
    private WebElement signInLink;

    @FindBy(className = "new-team")
    private WebElement newTeamLink;

    @FindBy(how = How.CSS, css = ".aui-message.error")
    protected WebElement errorBanner;

    @Inject
    protected PageElementFinder pageElementFinder;
    @Inject
    protected PageBinder pageBinder;
    @Inject
    protected WebDriver webDriver;

    /**
     * routes must be non-null because getUrl reads the admin configuration page from it.
     */
    public HipChatConfigurationPageObject(HipChatLinkRoutesProvider routes) {
        Preconditions.checkNotNull(routes, "routes can not be null.");
        this.routes = routes;
    }

    @Override
    public String getUrl() {
        return routes.getAdminConfigurationPage().toString();
    }

    /**
     * Cloud needs one click; a self-hosted server needs the BTF option enabled, the server base
     * URL typed and its install button clicked, each after waiting for that control to be enabled.
     * The five-second sleep that follows checks no condition; an interrupt restores the thread's
     * interrupt flag and ends the pause early.
     */
    public void initiateHipChatInstall() {
        if (HipChatTestProperties.USING_HIPCHAT_CLOUD) {
            waitUntil(isEnabled(installButton));
            installButton.click();
        } else {
            waitUntil(isEnabled(enableBtfButton));
            enableBtfButton.click();
            
            waitUntil(isEnabled(btfUrlInput));
            btfUrlInput.sendKeys(HipChatTestProperties.HIPCHAT_BASE_URL);

            waitUntil(isEnabled(btfInstallButton));
            btfInstallButton.click();
        }
        
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Pauses five seconds before looking; findElements returns an empty list rather than throwing,
     * so a missing email field simply gives false.
     */
    private boolean isUserNameFieldPresent() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();

        }
        return webDriver.findElements(By.id("email")).size() > 0;
    }

    /**
     * Signs in only when the email field is present, so it can be called whether or not a session
     * already exists; the login itself is done by a HipChatLoginScreen bound to the current page.
     */
    public final void signIntoHipChat(String username, String password) {
        if (isUserNameFieldPresent()) {
            logger.info("Signing into HipChat. Sign-in URL = " + webDriver.getCurrentUrl());
            HipChatLoginScreen loginScreen = pageBinder.bind(HipChatLoginScreen.class);
            loginScreen.login(username, password);
            logger.info("Finished signing into HipChat. Current URL = " + webDriver.getCurrentUrl());
        }
    }

    /**
     * Same email-field check as isUserNameFieldPresent, without the pause.
     */
    public boolean loginPageShown() {
        return webDriver.findElements(By.id("email")).size() > 0;
    }

    /**
     * The room-picking dialog is optional, so a failed click on it is not an error. The newer
     * install button is tried next, and the older one only if that fails; if both fail, only the
     * older button's exception is rethrown, wrapped.
     */
    public void approveHipChatInstall() {
        Option<Exception> possibleException = findAndClick(newIntegrationContinueButton);
        if (possibleException.isEmpty()) {
            logger.info("The pick a room dialog was not presented (all good - nothing to see here).");
        }

        possibleException = findAndClick(newIntegrationInstallButton, EXTENDED_RETRY_COUNT);
        if (possibleException.isDefined()) {
            Option<Exception> oldPageException = findAndClick(hipchatInstallButton, EXTENDED_RETRY_COUNT);
            if (oldPageException.isDefined()) {
                throw new RuntimeException("Exception while looking for the 'old' Install button", oldPageException.get());
            }
        }
    }

    private Option<Exception> findAndClick(WebElement webElement) {
        return findAndClick(webElement, STANDARD_RETRY_COUNT);
    }

    /**
     * Turns any failure of waiting or clicking into a value instead of throwing: none means the
     * element became enabled and was clicked, some holds the exception, often a timeout.
     */
    private Option<Exception> findAndClick(WebElement webElement, int retryCount) {
        try {
            waitUntil(isEnabled(webElement), retryCount);
            webElement.click();
            return Option.none();
        } catch (Exception e) {
            return Option.<Exception>some(e);
        }
    }

    /**
     * Waits for either the uninstall button or the error banner to show, then reports success if
     * the uninstall button is displayed and otherwise returns the banner text as an error.
     */
    public Result<String> getResultMessage() {
        waitUntil(isVisible(uninstallButton, errorBanner));
        if (isVisible(uninstallButton).apply(webDriver)) {
            return Result.success("success");
        } else {
            return Result.error(errorBanner.getText());
        }
    }

    public void installHipChat() {
        initiateHipChatInstall();
        signIntoHipChat(HipChatTestProperties.HIPCHAT_USERNAME, HipChatTestProperties.HIPCHAT_PASSWORD);
        approveHipChatInstall();
    }

    /**
     * Confirms removal in the product dialog, then clicks the HipChat-side uninstall button. If
     * that fails and the login form is showing, signs in, waits to leave the password page and
     * retries once; any other failure throws. Returns once the install button is displayed again.
     */
    public void uninstallHipChat() {
        uninstallButton.click();
        waitUntil(new Predicate<WebDriver>() {
            @Override
            public boolean apply(WebDriver input) {
                // Looks elements up through the webDriver field rather than the input; both are
                // the same driver, since newWebDriverWait builds the wait from that field.
                return webDriver.findElement(By.id("hipchat-remove-link-dialog")).isDisplayed() &&
                        webDriver.findElement(By.className("button-panel-button")).isEnabled();
            }
        });
        uninstallConfirmationDialogButton.click();
        Option<? extends Exception> result = findAndClick(newIntegrationUninstallButton);
        if (result.isDefined()) {
            // perhaps the user is not logged in to hipchat
            logger.info("Could not uninstall - trying to login first.");
            if (loginPageShown()) {
                signIntoHipChat(HipChatTestProperties.HIPCHAT_USERNAME, HipChatTestProperties.HIPCHAT_PASSWORD);
                waitUntilSigninRedirectComplete();
                // Try the uninstall again
                Option<? extends Exception> retryResult = findAndClick(newIntegrationUninstallButton);
                if (retryResult.isDefined()) {
                    throw new RuntimeException(retryResult.get());
                }

            } else {
                throw new RuntimeException("Unexpected condition: neither the uninstall button nor the login page was shown.");
            }

        }

        waitUntil(new Predicate<WebDriver>() {
            @Override
            public boolean apply(@Nullable WebDriver input) {
                return webDriver.findElement(By.id("hipchat-install")).isDisplayed();
            }
        });
    }

    private void waitUntilSigninRedirectComplete() {
        try {
            waitUntil(new Predicate<WebDriver>() {
                @Override
                public boolean apply(@Nullable WebDriver input) {
                    String currentUrl = webDriver.getCurrentUrl();
                    // Done once the URL no longer contains /login_password: a URL ending
                    // /login_password?x=1 keeps waiting, one ending /home stops it.
                    if (currentUrl.indexOf("/login_password") >= 0) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });
        } catch (RuntimeException e) {
            // Any wait failure, including a timeout, is rethrown with the URL at that moment,
            // showing where the redirect stopped.
            throw new RuntimeException("The sign in page did not result in a redirect. The current URL is '" + webDriver.getCurrentUrl() + "'", e);
        }
    }

    public boolean isPageDisplayed() {
        // Reads the element's value through a timed query with the finder's default timeout; only
        // a value that HipChatLinkState lists among its string values gives true, and any other
        // value gives false.
        final String inputValue = pageElementFinder.find(By.id("hipchat-integration-configuration"))
                .timed().getValue().byDefaultTimeout();
        // Return true if the element's value is one of the possible string values.
        return new HashSet<>(HipChatLinkState.allStringValues()).contains(inputValue);
    }

    /**
     * Both overloads accept either a Guava Predicate or Function and apply STANDARD_RETRY_COUNT,
     * so a wait can run twice if the retryable message appears.
     */
    protected void waitUntil(Predicate<WebDriver> predicate) {
        waitUntil(predicate, STANDARD_RETRY_COUNT);
    }

    protected void waitUntil(Function<? super WebDriver, ? extends Object> predicate) {
        waitUntil(predicate, STANDARD_RETRY_COUNT);
    }

    private void waitUntil(final Predicate<WebDriver> predicate, int retryCountAllowed) {
        // Adapts the Predicate to a Function returning Boolean so both kinds of condition share
        // the single retry path below.
        Function<? super WebDriver, ? extends Object> predicateFunction = new Function<WebDriver, Boolean>() {
            @Override
            public Boolean apply(WebDriver webDriver) {
                return predicate.apply(webDriver);
            }
        };
        waitUntil(predicateFunction, retryCountAllowed);
    }

    private void waitUntil(Function<? super WebDriver, ? extends Object> predicate, int retryCountAllowed) {
        try {
            final WebDriverWait webDriverWait = newWebDriverWait();
            // WebDriverWait returns once the function yields true or any non-null value that is
            // not a Boolean false, and polls again otherwise until the timeout.
            webDriverWait.until(predicate);
        } catch (Throwable e) {
            // Retries only while the count is above zero and the message starts with this text,
            // sleeping one second first and counting down by one: with a count of 1, a first such
            // failure retries with 0 and a second is rethrown. Other failures are rethrown at
            // once; anything that is not a RuntimeException, Errors included, is wrapped in one.
            if (retryCountAllowed > 0) {
                if (e.getMessage().startsWith("Permission denied to access property '_wrapped'")) {
                    // Retry instead of failing when this exception is thrown.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                    waitUntil(predicate, retryCountAllowed - 1);
                    return;
                }
            }
            throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
        }
    }

    protected WebDriverWait newWebDriverWait() {
        // Truncates the millisecond timeout to whole seconds, as the admin page does;
        // WebDriverWait ignores NoSuchElementException while polling by default.
        return new WebDriverWait(webDriver, TimeUnit.MILLISECONDS.toSeconds(HipChatTestProperties.WEB_DRIVER_TIMEOUT));
    }

    /**
     * True if any element is displayed, and false for no elements. Elements are checked in order.
     * An absent element counts as not displayed, so later elements are still checked.
     */
    protected Predicate<WebDriver> isVisible(final WebElement... element) {
        return new Predicate<WebDriver>() {
            @Override
            public boolean apply(WebDriver webDriver) {
                // With no elements given the loop does nothing and the predicate is always false,
                // so a wait on it runs to its timeout.
                for (WebElement webElement : element) {
                    try {
                        if (webElement.isDisplayed()) {
                            return true;
                        }
                    } catch (NoSuchElementException absent) {
                        // not on the page, so not displayed
                    }
                }
                return false;
            }
        };
    }

    /**
     * Same order as isVisible, testing isEnabled instead. An absent element throws, which ends
     * that poll before later elements are checked.
     */
    protected Predicate<WebDriver> isEnabled(final WebElement... element) {
        return new Predicate<WebDriver>() {
            @Override
            public boolean apply(WebDriver webDriver) {
                for (WebElement webElement : element) {
                    // An absent element throws NoSuchElementException here, which WebDriverWait
                    // ignores, so the wait polls again until its timeout instead of failing at
                    // once.
                    if (webElement.isEnabled()) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
