/*
 * Robolectric tests that drive AccessibilityHandler through the running app. Nodes are pushed with
 * NativeApplication.updateAccessibilityNodes and read back through the surface's
 * AccessibilityNodeProvider. setUp turns on accessibility and touch exploration on the shadow
 * manager, because the handler sends events and answers hovers only then. The tests check child
 * lists, flipped bounds, action flags, deletion, actions reaching the engine as recorded by
 * Engine.calls, hover enter and exit, and a text input's view taking its node's place.
 */
package com.dalredor.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import se.galdevik.link.Galdevik;
import se.galdevik.link.Launch;
import standin.engine.Engine;

/** The engine's accessibility nodes, shown as virtual views of the RenderSurface. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    private Galdevik activity;
    private SurfaceView surface;
    private AccessibilityNodeProvider provider;
    private NativeApplication app;
    private AccessibilityManager manager;

    @Before
    public void setUp() {
        activity = Launch.start().get();
        surface = Launch.surface(activity);
        provider = surface.getAccessibilityNodeProvider();
        app = Application.getNativeApplication();
        manager = activity.getSystemService(AccessibilityManager.class);
        // Without these the handler skips notifications and ignores hovers.
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setTouchExplorationEnabled(true);
    }

    private static AccessibilityNode node(int id, int x, int y, String text, AccessibilityActions action) {
        // Every test node is 100x50 with a single action, which keeps expected bounds easy to work
        // out.
        return new AccessibilityNode(id, new NativeRect(x, y, 100, 50), text, EnumSet.of(action));
    }

    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(List.of(items));
    }

    private boolean hover(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Goes through the surface's onHoverEvent as a real hover would; the result tells whether
        // the hover was handled.
        return surface.onHoverEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The virtual view ids of the host's children; a real view child has HOST_VIEW_ID. */
    private List<Integer> children() {
        AccessibilityNodeInfo host = provider.createAccessibilityNodeInfo(AccessibilityNodeProvider.HOST_VIEW_ID);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < host.getChildCount(); i++) {
            // getChildId is not public, so it is reached by reflection. The child's virtual id is
            // the upper 32 bits of the long it returns.
            long childId = ReflectionHelpers.callInstanceMethod(host, "getChildId", ClassParameter.from(int.class, i));
            ids.add((int) (childId >> 32));
        }
        return ids;
    }

    @Test
    public void nodesBecomeVirtualViews() {
        // Height is read first because expected bounds are flipped against it.
        int height = surface.getHeight();
        app.updateAccessibilityNodes(list(node(1, 10, 20, "Scan", AccessibilityActions.CLICK),
                node(2, 0, 100, "Stacks", AccessibilityActions.SCROLL_FORWARD)), list());
        assertEquals(List.of(1, 2), children());
        AccessibilityNodeInfo scan = provider.createAccessibilityNodeInfo(1);
        assertEquals("Scan", scan.getText().toString());
        // Node 1 at (10, 20) with size 100x50 gives top = height - 70 and bottom = height - 20.
        Rect bounds = new Rect();
        scan.getBoundsInParent(bounds);
        // The engine's origin is bottom-left.
        assertEquals(new Rect(10, height - 70, 110, height - 20), bounds);
        assertTrue(scan.isClickable());
        assertFalse(scan.isScrollable());
        assertTrue(provider.createAccessibilityNodeInfo(2).isScrollable());

        // Deleting 2 while resending 1 with new text leaves only node 1, with its text replaced.
        app.updateAccessibilityNodes(list(node(1, 10, 20, "Scan now", AccessibilityActions.CLICK)), list(2));
        assertEquals(List.of(1), children());
        assertNull(provider.createAccessibilityNodeInfo(2));
        assertEquals("Scan now", provider.createAccessibilityNodeInfo(1).getText().toString());
    }

    @Test
    public void actionsReachTheEngine() {
        app.updateAccessibilityNodes(list(node(1, 10, 20, "Scan", AccessibilityActions.CLICK),
                node(2, 0, 100, "Stacks", AccessibilityActions.SCROLL_BACKWARD)), list());
        assertTrue(provider.performAction(1, AccessibilityNodeInfo.ACTION_CLICK, null));
        assertTrue(provider.performAction(2, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        // A node without the requested action, or an unknown id, answers false and sends nothing,
        // so the engine saw exactly two calls.
        assertFalse(provider.performAction(1, AccessibilityNodeInfo.ACTION_LONG_CLICK, null));
        assertFalse(provider.performAction(9, AccessibilityNodeInfo.ACTION_CLICK, null));
        assertEquals("[Application.accessibilityEvent(1, [CLICK]), Application.accessibilityEvent(2, [SCROLL_BACKWARD])]",
                Engine.calls("Application.accessibilityEvent").toString());
    }

    @Test
    public void hoverFindsTheNodeUnderThePointer() {
        int height = surface.getHeight();
        app.updateAccessibilityNodes(list(node(1, 10, 20, "Scan", AccessibilityActions.CLICK)), list());
        // The point (50, height - 40) lies inside node 1's flipped bounds, from height - 70 to
        // height - 20. y = 5 hits no node, so the move sends an exit.
        assertTrue(hover(MotionEvent.ACTION_HOVER_ENTER, 50, height - 40));
        assertFalse(hover(MotionEvent.ACTION_HOVER_MOVE, 50, 5));
        List<String> sent = new ArrayList<>();
        for (AccessibilityEvent event : shadowOf(manager).getSentAccessibilityEvents()) {
            sent.add(AccessibilityEvent.eventTypeToString(event.getEventType()) + " " + event.getText());
        }
        assertTrue(sent.toString(), sent.containsAll(List.of("TYPE_VIEW_HOVER_ENTER [Scan]", "TYPE_VIEW_HOVER_EXIT [Scan]")));

        shadowOf(manager).setTouchExplorationEnabled(false);
        // With touch exploration off, the handler ignores hovers and returns false.
        assertFalse(hover(MotionEvent.ACTION_HOVER_ENTER, 50, height - 40));
    }

    @Test
    public void openTextInputStandsForItsNode() {
        app.updateAccessibilityNodes(list(node(7, 10, 20, "Name", AccessibilityActions.CLICK)), list());
        // The text input is created with the node's id 7, so its view is found under that id.
        NativeTextInput input = app.createTextInput(7L);
        input.initWithSize(100f, 50f);
        input.openKeyboard();
        // The node is shown as the real field.
        assertEquals(List.of(AccessibilityNodeProvider.HOST_VIEW_ID), children());
        input.closeKeyboard();
        assertEquals(List.of(7), children());
    }
}
