/*
 * Page object for the HipChat server form: it finds the info message, sender nickname and API
 * token fields, waits for the token field, and exposes fluent setters plus the message text.
 */
package com.atlassian.plugins.notifications.page.serverconfig;

import com.atlassian.pageobjects.binder.Init;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

public class HipChatConfigForm extends AbstractConfigForm
{
    private PageElement infoMessage;
    private PageElement apiToken;
    private PageElement nickname;

    @Init
    public void init()
    {
        // The info message is looked up by the aui-message class inside the form; the nickname
        // setter writes the input named sender.
        infoMessage = configForm.find(By.className("aui-message"));
        nickname = configForm.find(By.name("sender"));
        apiToken = configForm.find(By.name("apitokenPassword"));
    }

    @WaitUntil
    public void doWait()
    {
        // Binding waits until the apitokenPassword input is visible, found afresh from configForm.
        Poller.waitUntilTrue(configForm.find(By.name("apitokenPassword")).timed().isVisible());
    }

    public String getInfoMsgText()
    {
        return infoMessage.getText();
    }

    /**
     * Clears before typing so the value replaces existing text; returns this for chaining.
     */
    public HipChatConfigForm setNickname(String nickname)
    {
        this.nickname.clear();
        this.nickname.type(nickname);

        return this;
    }

    public HipChatConfigForm setApiToken(String token)
    {
        this.apiToken.clear();
        this.apiToken.type(token);

        return this;
    }
}
