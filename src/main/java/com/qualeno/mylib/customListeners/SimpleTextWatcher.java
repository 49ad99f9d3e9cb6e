/*
 * TextWatcher with empty callbacks that can also attach itself to one EditText at a time.
 * setEditText moves the registration from the previous field to the new one, so only a single
 * field ever reports to it.
 */
package com.qualeno.mylib.customListeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * TextWatcher whose callbacks do nothing, so a subclass overrides only what it needs.
 */
public class SimpleTextWatcher implements TextWatcher {

    private EditText editText;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Watches this EditText instead of the one set before.
     */
    public void setEditText(EditText editText) {
        // Detaching first keeps the watcher from firing for two fields; a null argument only
        // detaches.
        if (this.editText != null)
            this.editText.removeTextChangedListener(this);
        this.editText = editText;
        if (editText != null)
            editText.addTextChangedListener(this);
    }
}
