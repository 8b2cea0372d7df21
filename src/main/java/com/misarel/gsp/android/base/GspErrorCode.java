/*
 * Platform result codes, each carrying the integer that getValue returns, such as 2001.
 */
package com.misarel.gsp.android.base;

public enum GspErrorCode {
    SUCCESS(0),
    UNKNOWN(-1),
    TRANSACTION_INIT_FAILURE(2001);

    private final int value;

    GspErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
