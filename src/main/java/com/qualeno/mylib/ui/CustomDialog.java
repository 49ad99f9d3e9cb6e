/*
 * A title-less dialog whose content is either a ready-made view or a layout resource set in
 * onCreate, after which the view with id root is looked up and kept as the content view.
 */
package com.qualeno.mylib.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import net.belrilor.demirbas.R;

public class CustomDialog extends Dialog {

    private View view;
    private int layoutResId;

    public CustomDialog(Context context, View view) {
        super(context, R.style.Theme_UserDialog); // This is your custom theme
        this.view = view;
    }

    public CustomDialog(Context context, int resId, int theme) {
        super(context, theme);
        layoutResId = resId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this step comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if(view == null){
            setContentView(layoutResId);
            view = findViewById(R.id.root);
        }else {
            setContentView(view);
        }
    }

    /**
     * For the layout-resource constructor this is null until onCreate has run.
     */
    public View getView(){
        return view;
    }
}
