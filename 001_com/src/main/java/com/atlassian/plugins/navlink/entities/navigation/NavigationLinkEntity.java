/*
 * Mutable bean form of a navigation link, which JAXB reads and writes and which the REST resources
 * return. The id and key are carried as NavigationLinkId and MenuItemKey wrappers, and the rest
 * are plain values. JAXB uses the no-argument constructor and the setters, while code converting
 * from a NavigationLink uses the full constructor. equals and hashCode cover all ten fields, so
 * two entities with the same values are interchangeable in maps and sets.
 */
package com.atlassian.plugins.navlink.entities.navigation;

import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * PROPERTY access makes JAXB bind through the public getter/setter pairs rather than the private
 * fields, so each value below needs both accessors to round-trip.
 */
@XmlRootElement(name = "key")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class NavigationLinkEntity {

    private NavigationLinkId id;
    private String link;
    private String label;
    private String iconUrl;
    private String tooltip;
    private String description;
    private MenuItemKey key;
    private Integer iconWidth;
    private Integer iconHeight;
    private NavigationLinkVisibility visibility;

    /**
     * Required so JAXB can create an empty instance before filling it through the setters.
     */
    public NavigationLinkEntity() {
    }

    public NavigationLinkEntity(NavigationLinkId id, MenuItemKey key, String link, String label, String tooltip, String description, String iconUrl,
                                Integer iconWidth, Integer iconHeight, NavigationLinkVisibility visibility) {
        this.id = id;
        this.link = link;
        this.label = label;
        this.tooltip = tooltip;
        this.description = description;
        this.key = key;
        this.iconUrl = iconUrl;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.visibility = visibility;
    }

    /**
     * Reverse of NavigationLink(NavigationLinkEntity, String). The NavigationLink's
     * applicationType has no field here and is lost. The helpers are static because they run
     * inside this(...).
     */
    public NavigationLinkEntity(NavigationLink navLink) {
        this(
                retrieveId(navLink),
                retrieveKey(navLink),
                navLink.getLink(),
                navLink.getLabel(),
                navLink.getTooltip(),
                navLink.getDescription(),
                navLink.getIconUrl(),
                navLink.getIconWidth(),
                navLink.getIconHeight(),
                navLink.getVisibility());
    }

    /**
     * A null id string stays null rather than becoming a wrapper around null, so equals still
     * treats "no id" consistently.
     */
    @Nullable
    private static NavigationLinkId retrieveId(@Nonnull NavigationLink navLink) {
        String id = navLink.getId();
        return id != null ? new NavigationLinkId(id) : null;
    }

    /**
     * Same null rule for the menu key: no key string means a null MenuItemKey, which
     * NavigationResource then uses as its grouping key.
     */
    @Nullable
    private static MenuItemKey retrieveKey(@Nonnull NavigationLink navLink) {
        String key = navLink.getKey();
        return key != null ? new MenuItemKey(key) : null;
    }

    public NavigationLinkId getId() {
        return id;
    }

    public MenuItemKey getKey() {
        return key;
    }

    public String getLink() {
        return link;
    }

    public String getLabel() {
        return label;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getDescription() {
        return description;
    }

    public Integer getIconWidth() {
        return iconWidth;
    }

    public Integer getIconHeight() {
        return iconHeight;
    }

    public String getTooltip() {
        return tooltip;
    }

    public NavigationLinkVisibility getVisibility() {
        return visibility;
    }

    public void setId(NavigationLinkId id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setKey(MenuItemKey key) {
        this.key = key;
    }

    public void setIconWidth(Integer iconWidth) {
        this.iconWidth = iconWidth;
    }

    public void setIconHeight(Integer iconHeight) {
        this.iconHeight = iconHeight;
    }

    public void setVisibility(NavigationLinkVisibility visibility) {
        this.visibility = visibility;
    }

    /**
     * Compares all ten fields with null-tolerant Objects.equal, so two fields that are both null
     * count as equal. The instanceof test also lets a subclass instance compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NavigationLinkEntity)) {
            return false;
        }
        final NavigationLinkEntity that = (NavigationLinkEntity) obj;
        return Objects.equal(this.id, that.id) &&
                Objects.equal(this.link, that.link) &&
                Objects.equal(this.label, that.label) &&
                Objects.equal(this.iconUrl, that.iconUrl) &&
                Objects.equal(this.iconWidth, that.iconWidth) &&
                Objects.equal(this.iconHeight, that.iconHeight) &&
                Objects.equal(this.tooltip, that.tooltip) &&
                Objects.equal(this.description, that.description) &&
                Objects.equal(this.key, that.key) &&
                Objects.equal(this.visibility, that.visibility);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields as equals so that equal entities hash alike. Because the
        // setters can change these fields, changing an entity already held in a HashSet or used as
        // a HashMap key leaves it in the wrong bucket.
        return Objects.hashCode(id, link, label, iconUrl, iconWidth, iconHeight, tooltip, description, key, visibility);
    }

    @Override
    public String toString() {
        // id and key are printed through their wrapper types' own toString.
        return "NavigationLinkEntity{" +
                "id='" + id + '\'' +
                ", link='" + link + '\'' +
                ", label='" + label + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", tooltip='" + tooltip + '\'' +
                ", description='" + description + '\'' +
                ", key='" + key + '\'' +
                ", iconWidth=" + iconWidth +
                ", iconHeight=" + iconHeight +
                ", visibility=" + visibility +
                '}';
    }
}
