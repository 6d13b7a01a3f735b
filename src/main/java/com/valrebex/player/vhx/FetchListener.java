/*
 * Callback that receives an asynchronous fetch's result or its error.
 */
package com.valrebex.player.vhx;

public interface FetchListener<T> {
    void onSuccess(T value);

    void onFailure(Throwable error);
}
