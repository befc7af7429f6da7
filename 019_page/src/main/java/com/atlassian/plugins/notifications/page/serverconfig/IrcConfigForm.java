/*
 * Page object for the IRC server configuration form: it finds the host, port, SSL, account,
 * nickname and template inputs by name inside config-form, waits for the server field, and offers
 * chainable setters.
 */
package com.atlassian.plugins.notifications.page.serverconfig;

import com.atlassian.pageobjects.binder.Init;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

public class IrcConfigForm extends AbstractConfigForm
{
    private PageElement host;
    private PageElement port;
    private PageElement useSsl;
    private PageElement username;
    private PageElement password;
    private PageElement nickname;
    private PageElement template;

    @Init
    public void init()
    {
        // Field names differ from the input names: host maps to ircServer, nickname to userNick
        // and template to template.user.id.
        host = configForm.find(By.name("ircServer"));
        port = configForm.find(By.name("ircPort"));
        useSsl = configForm.find(By.name("ircUseSSL"));
        username = configForm.find(By.name("userName"));
        password = configForm.find(By.name("userPassword"));
        nickname = configForm.find(By.name("userNick"));
        template = configForm.find(By.name("template.user.id"));
    }

    @WaitUntil
    public void doWait()
    {
        // Binding waits until ircServer is visible, looked up directly from configForm.
        Poller.waitUntilTrue(configForm.find(By.name("ircServer")).timed().isVisible());
    }

    /**
     * clear() returns the element, so the value is typed into the emptied field in one chain.
     */
    public IrcConfigForm setHost(final String host)
    {
        this.host.clear().type(host);
        return this;
    }

    public IrcConfigForm setPort(final String port)
    {
        this.port.clear().type(port);
        return this;
    }

    /**
     * Clicks the checkbox only when its current state differs from the requested one, an
     * exclusive-or of the two, so repeated calls are harmless: selected with useSsl false clicks
     * once, selected with true does nothing.
     */
    public IrcConfigForm setUseSsl(final boolean useSsl)
    {
        if ((this.useSsl.isSelected() && !useSsl) || (!this.useSsl.isSelected() && useSsl))
        {
            this.useSsl.click();
        }
        return this;
    }

    public IrcConfigForm setUsername(final String username)
    {
        this.username.clear().type(username);
        return this;
    }

    public IrcConfigForm setPassword(final String password)
    {
        this.password.clear().type(password);
        return this;
    }

    public IrcConfigForm setNickname(final String nickname)
    {
        this.nickname.clear().type(nickname);
        return this;
    }

    public IrcConfigForm setTemplate(final String template)
    {
        this.template.clear().type(template);
        return this;
    }
}
