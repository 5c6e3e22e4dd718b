package com.selbevia.housekg.models;

/**
 * A country's dial code for the phone spinners: name is the label shown (e.g. "+996 Kyrgyzstan"),
 * id the dial code (e.g. "+996").
 */
public class CountryCodeItem {
    private final String name;
    private final String id;

    public CountryCodeItem(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
