/*
 * Page object for the email server configuration form: it finds each SMTP and account field by its
 * input name inside config-form, waits for the password field to show, and offers fluent setters
 * that replace a field's contents.
 */
package com.atlassian.plugins.notifications.page.serverconfig;

import com.atlassian.pageobjects.binder.Init;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

public class EmailConfigForm extends AbstractConfigForm
{
    /**
     * Each field is resolved once in init from an input name; of these, only server, port, user
     * name, password, from and prefix have setters in this class.
     */
    private PageElement smtpJNDILocation;
    private PageElement smtpProtocol;
    private PageElement smtpServer;
    private PageElement smtpPort;
    private PageElement smtpTimeout;
    private PageElement isTLSRequired;
    private PageElement userName;
    private PageElement userPassword;
    private PageElement smtpFrom;
    private PageElement smtpPrefix;
    private PageElement smtpMimeType;
    private PageElement templateUserId;

    @Init
    public void init()
    {
        smtpJNDILocation = configForm.find(By.name("smtpJNDILocation"));
        smtpProtocol = configForm.find(By.name("smtpProtocol"));
        smtpServer = configForm.find(By.name("smtpServer"));
        smtpPort = configForm.find(By.name("smtpPort"));
        smtpTimeout = configForm.find(By.name("smtpTimeout"));
        isTLSRequired = configForm.find(By.name("isTLSRequired"));
        userName = configForm.find(By.name("userName"));
        userPassword = configForm.find(By.name("userPassword"));
        smtpFrom = configForm.find(By.name("smtpFrom"));
        smtpPrefix = configForm.find(By.name("smtpPrefix"));
        smtpMimeType = configForm.find(By.name("smtpMimeType"));
        // This input's name contains dots, template.user.id, unlike the camel-case names above.
        templateUserId = configForm.find(By.name("template.user.id"));
    }

    /**
     * Visibility of userPassword is the signal that the form has rendered; binding waits on a
     * fresh lookup of it.
     */
    @WaitUntil
    public void doWait()
    {
        Poller.waitUntilTrue(configForm.find(By.name("userPassword")).timed().isVisible());
    }

    /**
     * Each setter clears before typing so the value replaces existing text instead of being
     * appended, and returns this for chaining, e.g. form.setServer("localhost").setPort("25").
     */
    public EmailConfigForm setServer(String server)
    {
        smtpServer.clear();
        smtpServer.type(server);

        return this;
    }

    public EmailConfigForm setPort(String port)
    {
        smtpPort.clear();
        smtpPort.type(port);

        return this;
    }

    public EmailConfigForm setUsername(String username)
    {
        userName.clear();
        userName.type(username);

        return this;
    }

    public EmailConfigForm setPassword(String password)
    {
        userPassword.clear();
        userPassword.type(password);

        return this;
    }

    public EmailConfigForm setFrom(String from)
    {
        smtpFrom.clear();
        smtpFrom.type(from);

        return this;
    }

    public EmailConfigForm setPrefix(String prefix)
    {
        smtpPrefix.clear();
        smtpPrefix.type(prefix);

        return this;
    }
}
