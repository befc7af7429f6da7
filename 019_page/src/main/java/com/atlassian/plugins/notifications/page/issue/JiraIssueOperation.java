/*
 * Immutable value object that hands a fixed id, UI name, CSS class and shortcut to any Jira
 * page-object code that takes an IssueOperation.
 */
package com.atlassian.plugins.notifications.page.issue;

import com.atlassian.jira.pageobjects.model.IssueOperation;

public class JiraIssueOperation implements IssueOperation
{
    private final String id;
    private final String uiName;
    private final String cssClass;
    /**
     * hasShortcut is stored as given and not derived from shortcut; the constructor does not check
     * that the two agree.
     */
    private final boolean hasShortcut;
    private final CharSequence shortcut;

    public JiraIssueOperation(String id, String uiName, String cssClass, boolean hasShortcut, CharSequence shortcut)
    {
        this.id = id;
        this.uiName = uiName;
        this.cssClass = cssClass;
        this.hasShortcut = hasShortcut;
        this.shortcut = shortcut;
    }

    @Override
    public String id()
    {
        return id;
    }

    @Override
    public String uiName()
    {
        return uiName;
    }

    @Override
    public String cssClass()
    {
        return cssClass;
    }

    @Override
    public boolean hasShortcut()
    {
        return hasShortcut;
    }

    @Override
    public CharSequence shortcut()
    {
        return shortcut;
    }
}
