package com.dalredor.coffee;

import java.util.EnumSet;

/**
 * One engine element shown to accessibility services: its id (also the id of a platform view that
 * stands for it), its bounds in surface pixels, its text and the actions it takes.
 */
public final class AccessibilityNode {

    /*package*/ final int mId;

    /*package*/ final NativeRect mBounds;

    /*package*/ final String mText;

    /*package*/ final EnumSet<AccessibilityActions> mActions;

    public AccessibilityNode(int id, NativeRect bounds, String text, EnumSet<AccessibilityActions> actions) {
        this.mId = id;
        this.mBounds = bounds;
        this.mText = text;
        this.mActions = actions;
    }

    public int getId() {
        return mId;
    }

    public NativeRect getBounds() {
        return mBounds;
    }

    public String getText() {
        return mText;
    }

    public EnumSet<AccessibilityActions> getActions() {
        return mActions;
    }

    @Override
    public String toString() {
        return "AccessibilityNode{mId=" + mId + ",mBounds=" + mBounds + ",mText=" + mText + ",mActions=" + mActions + "}";
    }
}
