/*
 * Keeps the engine's latest accessibility nodes in insertion order and serves them to Android as
 * virtual children of one host view. update merges engine changes into the map and notifies the
 * host's parent. createAccessibilityNodeInfo and performAction then read from that same map, and
 * onHoverEvent hit-tests it through getBounds. Node ids double as virtual view ids, so
 * HOST_VIEW_ID and View.NO_ID get special handling. Events and notifications go out only while the
 * accessibility manager is enabled and the host has a parent.
 */
package com.dalredor.coffee;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;

/**
 * Shows the engine's accessibility nodes as virtual views of the host surface. Node bounds use the
 * engine's bottom-left origin, as touches do, and are flipped to the host's top-left origin here. A
 * node whose id is also a platform view's (a text field) is shown as that real view instead.
 * Performing an action on a node sends it to the engine through Application.accessibilityEvent.
 */
class AccessibilityHandler extends AccessibilityNodeProvider {
    /**
     * Every virtual node belongs to this view. Its height is used to flip node bounds, and its
     * screen location is used to place them on screen.
     */
    private final View mHost;
    private final PlatformViewManager mPlatformViewManager;
    /**
     * Keyed by node id. Insertion order sets the order of children reported to services and
     * decides which node wins a hit test. A replaced key keeps its original position in a
     * LinkedHashMap.
     */
    private final LinkedHashMap<Integer, AccessibilityNode> mNodes = new LinkedHashMap<>();
    /**
     * Id of the node currently under the hover pointer, or View.NO_ID when there is none. Each
     * hover compares against it to decide whether to send enter and exit events.
     */
    private int mHoveredId = View.NO_ID;

    AccessibilityHandler(View host, PlatformViewManager platformViewManager) {
        this.mHost = host;
        this.mPlatformViewManager = platformViewManager;
    }

    /**
     * Deleted ids go first; the given nodes are then added or replace the node with their id.
     */
    void update(ArrayList<AccessibilityNode> nodes, ArrayList<Integer> deleteIds) {
        // Deleting first means that an id which is both deleted and supplied ends up present,
        // holding the new node.
        for (Integer id : deleteIds) {
            mNodes.remove(id);
        }
        for (AccessibilityNode node : nodes) {
            mNodes.put(node.getId(), node);
        }
        update();
    }

    /**
     * Tells accessibility services that the host's virtual children changed.
     */
    void update() {
        ViewParent parent = mHost.getParent();
        // Without a parent there is nowhere to report the change, and with accessibility off the
        // notification is skipped.
        if (parent != null && manager().isEnabled()) {
            parent.notifySubtreeAccessibilityStateChanged(mHost, mHost, AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        }
    }

    /**
     * With touch exploration on, a hover moves between nodes and sends hover enter and exit
     * events; returns whether a node is under the pointer.
     */
    boolean onHoverEvent(MotionEvent event) {
        if (!manager().isEnabled() || !manager().isTouchExplorationEnabled()) {
            return false;
        }
        // A hover exit clears the hovered node whatever the pointer position. Any other hover
        // looks up the last node containing the point.
        int id = event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT ? View.NO_ID : findNodeAt(event.getX(), event.getY());
        if (id != mHoveredId) {
            int previous = mHoveredId;
            mHoveredId = id;
            // Enter goes out before exit. sendEvent drops an event whose id is View.NO_ID, so
            // moving onto empty space sends only the exit, and arriving from empty space sends
            // only the enter.
            sendEvent(id, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            sendEvent(previous, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
        }
        return id != View.NO_ID;
    }

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        // The host's own info lists every node in the map as a child, in map order.
        if (virtualViewId == HOST_VIEW_ID) {
            AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(mHost);
            mHost.onInitializeAccessibilityNodeInfo(info);
            for (Integer id : mNodes.keySet()) {
                // A platform view registered under the same id takes the place of the virtual
                // child, so services reach the real view instead.
                View platformView = mPlatformViewManager.getPlatformView(id);
                if (platformView != null) {
                    info.addChild(platformView);
                } else {
                    info.addChild(mHost, id);
                }
            }
            return info;
        }
        // An id that was deleted or never sent yields null, meaning the framework has no such
        // virtual view.
        AccessibilityNode node = mNodes.get(virtualViewId);
        if (node == null) {
            return null;
        }
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(mHost, virtualViewId);
        info.setPackageName(mHost.getContext().getPackageName());
        info.setClassName(View.class.getName());
        info.setParent(mHost);
        info.setText(node.getText());
        info.setEnabled(true);
        info.setVisibleToUser(mHost.isShown());
        // Bounds in parent are the flipped engine bounds, and adding the host's screen position
        // gives screen bounds. For example, with the host at (0, 200), the Rect (10, 730, 110,
        // 780) becomes (10, 930, 110, 980).
        Rect bounds = getBounds(node);
        info.setBoundsInParent(bounds);
        int[] location = new int[2];
        mHost.getLocationOnScreen(location);
        bounds.offset(location[0], location[1]);
        info.setBoundsInScreen(bounds);
        // Each engine action is offered as the matching platform action. The clickable,
        // long-clickable and scrollable flags are derived from the same set.
        for (AccessibilityActions action : node.getActions()) {
            info.addAction(toAndroidAction(action));
        }
        info.setClickable(node.getActions().contains(AccessibilityActions.CLICK));
        info.setLongClickable(node.getActions().contains(AccessibilityActions.LONG_CLICK));
        info.setScrollable(node.getActions().contains(AccessibilityActions.SCROLL_FORWARD)
                || node.getActions().contains(AccessibilityActions.SCROLL_BACKWARD));
        return info;
    }

    @Override
    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        // Actions on the host itself go to the host view's own handling.
        if (virtualViewId == HOST_VIEW_ID) {
            return mHost.performAccessibilityAction(action, arguments);
        }
        AccessibilityNode node = mNodes.get(virtualViewId);
        if (node == null) {
            return false;
        }
        // A requested platform action is accepted only if the node offers the matching engine
        // action. It is then sent to the engine as a one-action set and announced as a click,
        // long-click or scroll event; anything else answers false.
        for (AccessibilityActions nodeAction : node.getActions()) {
            if (toAndroidAction(nodeAction) == action) {
                Application.getInstance().accessibilityEvent(virtualViewId, EnumSet.of(nodeAction));
                sendEvent(virtualViewId, nodeAction == AccessibilityActions.CLICK ? AccessibilityEvent.TYPE_VIEW_CLICKED
                        : nodeAction == AccessibilityActions.LONG_CLICK ? AccessibilityEvent.TYPE_VIEW_LONG_CLICKED
                        : AccessibilityEvent.TYPE_VIEW_SCROLLED);
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the four engine actions one to one, with SCROLL_BACKWARD handled by the default branch.
     */
    private static int toAndroidAction(AccessibilityActions action) {
        switch (action) {
            case CLICK:
                return AccessibilityNodeInfo.ACTION_CLICK;
            case LONG_CLICK:
                return AccessibilityNodeInfo.ACTION_LONG_CLICK;
            case SCROLL_FORWARD:
                return AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
            default:
                return AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
        }
    }

    /**
     * Converts bottom-left-origin engine bounds to a top-left Rect using top = hostHeight - (y +
     * height). With host height 800 and a node at x 10, y 20, size 100x50, top is 730 and the Rect
     * is (10, 730, 110, 780).
     */
    private Rect getBounds(AccessibilityNode node) {
        NativeRect rect = node.getBounds();
        int top = mHost.getHeight() - (rect.getY() + rect.getHeight());
        return new Rect(rect.getX(), top, rect.getX() + rect.getWidth(), top + rect.getHeight());
    }

    /**
     * The last node in order is drawn on top, so it wins where nodes overlap.
     */
    private int findNodeAt(float x, float y) {
        // Pointer coordinates are truncated to whole pixels, and Rect.contains counts the left and
        // top edges but not the right and bottom. When no node contains the point, View.NO_ID is
        // returned.
        int found = View.NO_ID;
        for (AccessibilityNode node : mNodes.values()) {
            if (getBounds(node).contains((int) x, (int) y)) {
                found = node.getId();
            }
        }
        return found;
    }

    private AccessibilityManager manager() {
        return (AccessibilityManager) mHost.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    private void sendEvent(int virtualViewId, int eventType) {
        ViewParent parent = mHost.getParent();
        // View.NO_ID lets callers pass "no node" without checking it first. Nothing is sent
        // without a parent or with accessibility off.
        if (virtualViewId == View.NO_ID || parent == null || !manager().isEnabled()) {
            return;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        event.setPackageName(mHost.getContext().getPackageName());
        event.setClassName(View.class.getName());
        event.setSource(mHost, virtualViewId);
        // The node's text is attached only if the node is still in the map. An exit for a node
        // deleted since it was entered carries no text.
        AccessibilityNode node = mNodes.get(virtualViewId);
        if (node != null && node.getText() != null) {
            event.getText().add(node.getText());
        }
        parent.requestSendAccessibilityEvent(mHost, event);
    }
}
