/*
 * Single-method callback that refresh runs after marking the fragment loaded.
 */
package com.qualeno.mylib.customListeners;

/**
 * Told when MyFragment.refresh has loaded the data.
 */
public interface OnRefreshCompleteListener {
    void onRefreshComplete();
}
