/*
 * Holds a tab's icons, optional badge, name and hint along with an opaque screen object. Its
 * identity is a number derived from the name, which drives both equality and hashing.
 */
package com.lanvino.common.customelements.internal.views.tabs;

import android.graphics.drawable.Drawable;

public class SimpleTab {
    private final Object mScreenTab;
    public Drawable iconNormal;
    public Drawable iconActive;
    public BadgeInfo badge;
    public String name;
    public String hint;

    public int id;

    public SimpleTab(Object screenTab, Drawable iconNormal, Drawable iconActive, BadgeInfo badge, String name, String hint) {
        // Badge, hint and screenTab may be null, but a null name or either icon is rejected.
        if (name == null || iconNormal == null || iconActive == null) {
            throw new IllegalArgumentException("Name parameter must not be null.");
        }

        mScreenTab = screenTab;
        this.iconNormal = iconNormal;
        this.iconActive = iconActive;
        this.badge = badge;
        this.name = name;
        this.hint = hint;
        // The id depends only on the name, so two tabs with the same name share an id.
        this.id = Math.abs(name.hashCode());
    }

    public SimpleTab(Object screenTab, Drawable iconNormal, Drawable iconActive, String name, String hint) {
        this(screenTab, iconNormal, iconActive, null, name, hint);
    }

    @Override
    public boolean equals(Object other) {
        // Only ids are compared, so differing icons, badges or screen objects don't affect
        // equality.
        return !(other instanceof SimpleTab) ? false : id == ((SimpleTab) other).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public Object getScreenTab() {
        return mScreenTab;
    }
}
