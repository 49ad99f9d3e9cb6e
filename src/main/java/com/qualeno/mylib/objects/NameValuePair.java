/*
 * Holds one name and one value as mutable strings. An instance starts empty from the no-argument
 * constructor, and both fields stay null until their setters fill them.
 */
package com.qualeno.mylib.objects;

/**
 * Bir API parametresinin adı ve değeri; {@link Params} bunları toplar.
 */
public class NameValuePair {
    private String name;
    private String value;

    public NameValuePair() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
