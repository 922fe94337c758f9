/*
 * Registry of Android views keyed by a long id; NativeTextInputImpl adds its field there while
 * editing.
 */
package com.dalredor.coffee;

import android.view.View;

interface PlatformViewManager {
    void addPlatformView(long viewId, View view);

    void removePlatformView(long viewId);

    View getPlatformView(long viewId);
}
