/*
 * Network condition that a scheduled service run needs, from none required up to connected,
 * metered, not roaming or unmetered.
 */
package com.dalredor.coffee;

public enum RequireNetworkType {
    NOTREQUIRED,
    CONNECTED,
    METERED,
    NOTROAMING,
    NOTMETERED
}
