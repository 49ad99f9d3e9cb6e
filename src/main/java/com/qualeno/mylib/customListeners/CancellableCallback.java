/*
 * Wraps a Retrofit Callback so that a screen can stop receiving the result of a call that is still
 * running. cancel raises the flag and drops the wrapped callback, and both onResponse and
 * onFailure check them before forwarding.
 */
package com.qualeno.mylib.customListeners;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands the result on to the wrapped callback until cancel() is called; after that the late
 * response or failure is dropped.
 */
public class CancellableCallback<T> implements Callback<T> {

    private Callback<T> callback;
    private boolean cancelled = false;

    public CancellableCallback(Callback<T> callback) {
        this.callback = callback;
    }

    public void cancel() {
        cancelled = true;
        // Dropping the reference lets whatever the wrapped callback holds be collected while the
        // call is still pending.
        callback = null;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!cancelled && callback != null)
            callback.onResponse(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (!cancelled && callback != null)
            callback.onFailure(call, t);
    }
}
