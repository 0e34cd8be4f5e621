package com.valnerix.youtube.project.model;

/**
 * Immutable pair of a country code and its display name.
 */
public class Country {

    private final String iso;
    private final String name;

    public Country(String iso, String name) {
        this.iso = iso;
        this.name = name;
    }

    public String getIso() {
        return iso;
    }

    public String getName() {
        return name;
    }
}
