/*
 * Implementations set the matching rule themselves; callers pass only the text.
 */
package com.qualeno.mylib.customListeners;

/**
 * An item that decides by itself whether it matches the searched text.
 */
public interface Searchable {
    boolean contains(String search);
}
