package com.dalredor.coffee;

/**
 * Actions that an accessibility service can perform on an engine node.
 */
public enum AccessibilityActions {
    CLICK,
    LONG_CLICK,
    SCROLL_FORWARD,
    SCROLL_BACKWARD ;
}
