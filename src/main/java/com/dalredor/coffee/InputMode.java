/*
 * Kinds of text input, from any text through email, numbers, phone, URL, decimal, single line and
 * PIN.
 */
package com.dalredor.coffee;

public enum InputMode {
    ANY,
    EMAIL_ADDRESS,
    NUMERIC,
    PHONE_NUMBER,
    URL,
    DECIMAL,
    SINGLE_LINE,
    PIN_NUMBER ;
}
