package com.valnerix.youtube.project.model;

import android.graphics.drawable.Drawable;

/**
 * Immutable id, title and icon. The drawable is shared as given.
 */
public class JenreItem {

    private final int id;
    private final String title;
    private final Drawable icon;

    public JenreItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
