/*
 * Page object for a configuration form with a single sample-param field, which it waits for, fills
 * and reads back.
 */
package com.atlassian.plugins.notifications.page.serverconfig;

import com.atlassian.pageobjects.binder.Init;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

public class DummyConfigForm extends AbstractConfigForm
{
    private PageElement sampleParam;

    /**
     * Runs after configForm is injected, so the lookup is scoped to the form.
     */
    @Init
    public void init()
    {
        sampleParam = configForm.find(By.name("sample-param"));
    }

    /**
     * Binding does not complete until sample-param is visible; the field is looked up again here
     * rather than read from the init field.
     */
    @WaitUntil
    public void doWait()
    {
        Poller.waitUntilTrue(configForm.find(By.name("sample-param")).timed().isVisible());
    }

    /**
     * Clears first so the new value replaces any existing text.
     */
    public DummyConfigForm setSampleParam(String paramValue)
    {
        sampleParam.clear().type(paramValue);

        return this;
    }

    public String getText()
    {
        return this.configForm.getText();
    }

    public String getSampleParam()
    {
        return this.sampleParam.getValue();
    }
}
