package com.selbevia.housekg.models;

/**
 * Placeholder row in an ads list for a native ad that is still loading; the loaded ad replaces
 * it at the same index.
 */
public class YandexAdSlot {
    public YandexAdSlot(){}
}
