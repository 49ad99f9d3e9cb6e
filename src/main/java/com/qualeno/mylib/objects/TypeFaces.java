/*
 * Holds no state; createTypefaces ignores its context and returns the same instance.
 */
package com.qualeno.mylib.objects;

import android.content.Context;

public class TypeFaces {
	public TypeFaces createTypefaces(Context context){
        return this;
    }


}
