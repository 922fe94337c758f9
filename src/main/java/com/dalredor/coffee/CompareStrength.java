package com.dalredor.coffee;

/**
 * Levels run from least to most strict comparison.
 */
public enum CompareStrength {
    /**
     * /brief nuClear equivalence at the primary level
     */
    PRIMARY,
    /**
     * /brief shallow equivalence
     */
    SECONDARY,
    /**
     * /brief or other default levels
     */
    TERTIARY,
    /**
     * /brief non-ignorable (e.g. deep equivalence)
     */
    IDENTICAL ;
}
