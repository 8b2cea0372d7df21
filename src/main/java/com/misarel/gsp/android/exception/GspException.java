package com.misarel.gsp.android.exception;

/**
 * A failure of a game service platform call.
 */
public class GspException extends Exception {
}
