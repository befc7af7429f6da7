/*
 * Immutable value holding one navigation link's display data plus the type of application it came
 * from. It is built either field by field or from a NavigationLinkEntity, whose wrapped id and key
 * are unwrapped into plain strings. NavigationLinkEntity has the reverse constructor, which drops
 * the application type.
 */
package com.atlassian.plugins.navlink.entities.navigation;

public class NavigationLink {
    private final String id;
    private final String key;
    private final String link;
    private final String label;
    private final String tooltip;
    private final String description;
    private final String iconUrl;
    private final Integer iconWidth;
    private final Integer iconHeight;
    private final NavigationLinkVisibility visibility;
    /**
     * Not part of NavigationLinkEntity; it is supplied by whoever converts an entity, and it is
     * the only field that toString leaves out.
     */
    private final String applicationType;

    public NavigationLink(String id, String key, String link, String label, String tooltip, String description, String iconUrl,
                          Integer iconWidth, Integer iconHeight, NavigationLinkVisibility visibility, String applicationType) {
        this.id = id;
        this.key = key;
        this.link = link;
        this.label = label;
        this.tooltip = tooltip;
        this.description = description;
        this.iconUrl = iconUrl;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.visibility = visibility;
        this.applicationType = applicationType;
    }

    /**
     * The helper calls must be static because arguments to this(...) are evaluated before the
     * instance exists. Every other value is copied from the entity unchanged, so a null in the
     * entity stays null here.
     */
    public NavigationLink(NavigationLinkEntity remoteNavLink, String applicationType) {
        this(
                retrieveId(remoteNavLink),
                retrieveKey(remoteNavLink),
                remoteNavLink.getLink(),
                remoteNavLink.getLabel(),
                remoteNavLink.getTooltip(),
                remoteNavLink.getDescription(),
                remoteNavLink.getIconUrl(),
                remoteNavLink.getIconWidth(),
                remoteNavLink.getIconHeight(),
                remoteNavLink.getVisibility(),
                applicationType);
    }

    /**
     * A missing MenuItemKey gives a null key instead of a NullPointerException; for example, an
     * entity with no key yields getKey() == null.
     */
    private static String retrieveKey(NavigationLinkEntity remoteNavLink) {
        MenuItemKey key = remoteNavLink.getKey();
        return key != null ? key.get() : null;
    }

    /**
     * Same rule for the id: a null NavigationLinkId becomes a null string.
     */
    private static String retrieveId(NavigationLinkEntity remoteNavLink) {
        NavigationLinkId id = remoteNavLink.getId();
        return id != null ? id.get() : null;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getLink() {
        return link;
    }

    public String getLabel() {
        return label;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Integer getIconWidth() {
        return iconWidth;
    }

    public Integer getIconHeight() {
        return iconHeight;
    }

    public NavigationLinkVisibility getVisibility() {
        return visibility;
    }

    public String getApplicationType() {
        return applicationType;
    }

    @Override
    public String toString() {
        // applicationType is not printed, so two links that differ only in application type log
        // identically.
        return "NavigationLink{" +
                "id='" + id + '\'' +
                ", key='" + key + '\'' +
                ", link='" + link + '\'' +
                ", label='" + label + '\'' +
                ", tooltip='" + tooltip + '\'' +
                ", description='" + description + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", iconWidth=" + iconWidth +
                ", iconHeight=" + iconHeight +
                ", visibility=" + visibility +
                '}';
    }
}
