/*
 * Builds a name/value pair by passing both constructor arguments to the inherited setters.
 */
package com.qualeno.mylib.objects;

public class BasicNameValuePair extends NameValuePair{

    public BasicNameValuePair(String name, String value){
        super();
        setName(name);
        setValue(value);
    }
}
