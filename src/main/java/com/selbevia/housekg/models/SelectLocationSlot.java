/*
 * Holds one title string in a public field, empty until it is set.
 */
package com.selbevia.housekg.models;

public class SelectLocationSlot {
    public String title = "";
    public SelectLocationSlot(){}
}
