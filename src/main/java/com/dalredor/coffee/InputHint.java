/*
 * Content hints for a text input: password, sensitive, one-time password, or none.
 */
package com.dalredor.coffee;

public enum InputHint {
    PASSWORD,
    SENSITIVE,
    ONE_TIME_PASSWORD,
    NONE ;
}
