package com.misarel.gsp.android.base.data;

/**
 * Result of a synchronous platform call, holding data of type T.
 */
public class DataResult<T> {
}
