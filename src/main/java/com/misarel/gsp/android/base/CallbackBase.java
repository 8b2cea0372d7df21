package com.misarel.gsp.android.base;

/**
 * Callback for an asynchronous result of type T.
 */
public interface CallbackBase<T> {
}
