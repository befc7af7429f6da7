/*
 * Base for server configuration form page objects; binding injects the element with CSS class
 * config-form, which subclasses search within.
 */
package com.atlassian.plugins.notifications.page.serverconfig;

import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;

public class AbstractConfigForm
{
    @ElementBy (className = "config-form")
    protected PageElement configForm;
}
