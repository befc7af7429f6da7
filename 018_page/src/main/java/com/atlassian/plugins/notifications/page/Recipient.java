/*
 * Value object for a notification recipient: a name plus an optional parameter, built either from
 * given values or by parsing the text of a lozenge element on the page. Equality uses only name
 * and param, both ignoring case. Only a lozenge-built instance can delete itself from the page.
 */
package com.atlassian.plugins.notifications.page;

import com.atlassian.pageobjects.elements.PageElement;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.openqa.selenium.By;

public class Recipient {

    private String name;
    private String paramInputId;
    /**
     * Null means the recipient has no parameter, which equals and hashCode treat as a distinct
     * value.
     */
    private String param = null;
    private boolean isGroup;
    /**
     * Set only by the PageElement constructor; delete does nothing when it is null.
     */
    private PageElement lozenge;

    public Recipient(String name) {
        this.name = name;
    }

    public Recipient(String name, String param) {
        this.name = name;
        this.param = param;
    }

    public Recipient(String name, String paramInputId, String param, boolean isGroup) {
        this.name = name;
        this.paramInputId = paramInputId;
        this.param = param;
        this.isGroup = isGroup;
    }

    /**
     * A trailing quoted part is split off as the parameter. For example, the text Watcher "dev
     * team" gives param "dev team" and name "Watcher". Text with a single quote, or whose only
     * other quote is at index 0 (the backward scan stops before it), keeps the whole trimmed text
     * as the name and a null param.
     */
    public Recipient(PageElement lozenge) {
        this.lozenge = lozenge;
        final String text = lozenge.getText();
        name = StringUtils.trim(text);
        if (text.contains("\"")) {
            int lastQuote = text.lastIndexOf("\"");
            int secondLastQuote = -1;
            for (int i = lastQuote - 1; i > 0; i--) {
                if (text.charAt(i) == '\"') {
                    secondLastQuote = i;
                    break;
                }
            }
            if (secondLastQuote != -1) {
                param = StringUtils.trim(text.substring(secondLastQuote + 1, lastQuote));
                name = StringUtils.trim(text.substring(0, secondLastQuote));
            }
        }

        // A lozenge marked with the "warning" class is taken to be a group.
        isGroup = lozenge.hasClass("warning");
    }

    public String getParam() {
        return param;
    }

    public String getName() {
        return name;
    }

    public String getParamInputId() {
        return paramInputId;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void delete() {
        if (lozenge != null) {
            final PageElement deleteIcon = lozenge.find(By.className("icon-close"));
            if (deleteIcon.isPresent()) {
                deleteIcon.click();
            }
        }
    }

    /**
     * paramInputId, isGroup and lozenge are ignored, so a parsed lozenge equals a hand-built
     * Recipient with the same name and param in any letter case.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Recipient recipient = (Recipient) o;

        if (!name.equalsIgnoreCase(recipient.name)) return false;
        if (param != null ? !param.equalsIgnoreCase(recipient.param) : recipient.param != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Lower-casing with Locale.ROOT keeps the hash consistent with the case-insensitive equals
        // and independent of the JVM's default locale.
        int result = name.toLowerCase(Locale.ROOT).hashCode();
        result = 31 * result + (param != null ? param.toLowerCase(Locale.ROOT).hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Recipient{" +
                "name='" + name + '\'' +
                ", param='" + param + '\'' +
                '}';
    }
}
