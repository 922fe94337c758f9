/*
 * Three outcomes of a permission check, one of which means a rationale should be shown.
 */
package com.dalredor.coffee;

public enum PermissionResult {
    GRANTED,
    SHOULD_SHOW_RATIONALE,
    DENIED
}
