/*
 * Page object for the XMPP server configuration form: it finds the service name, server, port,
 * account, nickname and template inputs by name inside config-form, waits for xmppServer to be
 * visible, and exposes setters that replace a field's text and return this for chaining.
 */
package com.atlassian.plugins.notifications.page.serverconfig;

import com.atlassian.pageobjects.binder.Init;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

public class XmppConfigForm extends AbstractConfigForm
{
    private PageElement serviceName;
    private PageElement server;
    private PageElement port;
    private PageElement username;
    private PageElement password;
    private PageElement nickname;

    /**
     * The template input uses the dotted name template.user.id, while the account inputs share the
     * names userName, userPassword and userNick with the IRC form.
     */
    private PageElement template;

    @Init
    public void init()
    {
        serviceName = configForm.find(By.name("xmppServiceName"));
        server = configForm.find(By.name("xmppServer"));
        port = configForm.find(By.name("xmppPort"));
        username = configForm.find(By.name("userName"));
        password = configForm.find(By.name("userPassword"));
        nickname = configForm.find(By.name("userNick"));
        template = configForm.find(By.name("template.user.id"));
    }

    @WaitUntil
    public void doWait()
    {
        // Binding waits on a lookup of xmppServer made directly from configForm, not on the server
        // field set in init.
        Poller.waitUntilTrue(configForm.find(By.name("xmppServer")).timed().isVisible());
    }

    /**
     * Each setter clears before typing, so setServiceName("x") leaves exactly x in the field
     * whatever was there before.
     */
    public XmppConfigForm setServiceName(final String serviceName)
    {
        this.serviceName.clear().type(serviceName);
        return this;
    }

    public XmppConfigForm setServer(final String server)
    {
        this.server.clear().type(server);
        return this;
    }

    public XmppConfigForm setPort(final String port)
    {
        this.port.clear().type(port);
        return this;
    }

    public XmppConfigForm setUsername(final String username)
    {
        this.username.clear().type(username);
        return this;
    }

    public XmppConfigForm setPassword(final String password)
    {
        this.password.clear().type(password);
        return this;
    }

    public XmppConfigForm setNickname(final String nickname)
    {
        this.nickname.clear().type(nickname);
        return this;
    }

    public XmppConfigForm setTemplate(final String template)
    {
        this.template.clear().type(template);
        return this;
    }
}
