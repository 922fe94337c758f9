/*
 * Capitalization modes for text input: per word, per sentence, every character, or none.
 */
package com.dalredor.coffee;

public enum InputCapitalization {
    WORD,
    SENTENCE,
    ALL_CHARACTERS,
    NONE ;
}
