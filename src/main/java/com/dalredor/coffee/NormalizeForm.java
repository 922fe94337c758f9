/*
 * Lists the four Unicode normalization forms: NFC, NFD, NFKC and NFKD.
 */
package com.dalredor.coffee;

public enum NormalizeForm {
    NFC,
    NFD,
    NFKC,
    NFKD
}
