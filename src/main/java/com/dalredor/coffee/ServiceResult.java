/*
 * Four fixed outcome constants, with no fields or behavior of their own.
 */
package com.dalredor.coffee;

public enum ServiceResult {
    WORKING,
    DONE,
    NEEDS_MORE_WORK,
    FAILED
}
