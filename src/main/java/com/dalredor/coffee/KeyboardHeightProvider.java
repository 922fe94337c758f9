/*
 * Measures the soft keyboard's height with an invisible, zero-width, full-height PopupWindow that
 * resizes with the input method. The height is the screen height minus the popup's visible bottom.
 * The constructor registers onGlobalLayout on the popup's view tree, and start shows the popup
 * once the parent has a window token. After that, every layout pass recomputes the height and
 * passes it, with the current orientation, to the observer set through setKeyboardHeightObserver;
 * close dismisses the popup.
 */
package com.dalredor.coffee;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * The suppression covers the deprecated getDefaultDisplay and Display.getSize calls used for the
 * screen size.
 */
@SuppressWarnings("deprecation")
public class KeyboardHeightProvider extends PopupWindow
  implements ViewTreeObserver.OnGlobalLayoutListener {
  /**
   * Called on every layout pass, not only on change, with 0 when no keyboard height is measured.
   */
  interface KeyboardHeightObserver {
    void onKeyboardHeightChanged(int height, int orientation);
  }

  private Activity activity;
  private KeyboardHeightObserver observer;
  private View popupView;
  /**
   * Last nonzero height for each orientation; written on each measurement but only read to pass
   * straight back to the observer.
   */
  private int keyboardPortraitHeight;
  private int keyboardLandscapeHeight;

  public KeyboardHeightProvider(Activity activity) {
    super(activity);
    this.activity = activity;

    ViewGroup.LayoutParams params =
      new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    this.popupView = new LinearLayout(activity);
    this.popupView.setLayoutParams(params);
    // Keeps the invisible popup and its children out of the accessibility tree.
    this.popupView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    setContentView(this.popupView);

    // ADJUST_RESIZE makes the popup window shrink above the keyboard, which is what moves its
    // visible frame's bottom.
    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
      | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

    // Zero width keeps the popup from covering the activity, while full height lets its frame span
    // the screen.
    setWidth(0);
    setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

    this.popupView.getViewTreeObserver().addOnGlobalLayoutListener(this);
  }

  public void start(View parent) {
    // Showing without a window token would throw, so a call made before the parent is attached
    // does nothing and must be repeated later; a call while already showing is also ignored.
    if (!isShowing() && parent.getWindowToken() != null) {
      // Color 0 is fully transparent, so the popup stays invisible.
      setBackgroundDrawable(new ColorDrawable(0));
      showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }
  }

  public void close() {
    dismiss();
  }

  public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
    this.observer = observer;
  }

  private int getScreenOrientation() {
    return activity.getResources().getConfiguration().orientation;
  }

  @Override
  public void onGlobalLayout() {
    Point screenSize = new Point();
    activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

    Rect rect = new Rect();
    popupView.getWindowVisibleDisplayFrame(rect);

    Rect decorRect = new Rect();
    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(decorRect);

    int orientation = getScreenOrientation();
    // Example: screen height 2000 and visible bottom 1200 give 800; if the decor frame ends at
    // 2100, another 100 is added for 900.
    int keyboardHeight = screenSize.y - rect.bottom;

    // add the part of the decor frame that extends past the screen height
    if (decorRect.bottom > screenSize.y) {
      keyboardHeight += (decorRect.bottom - screenSize.y);
    }

    // Any orientation other than portrait, including undefined, is stored as landscape.
    if (keyboardHeight == 0) {
      notifyKeyboardHeightChanged(0, orientation);
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      keyboardPortraitHeight = keyboardHeight;
      notifyKeyboardHeightChanged(keyboardPortraitHeight, orientation);
    } else {
      keyboardLandscapeHeight = keyboardHeight;
      notifyKeyboardHeightChanged(keyboardLandscapeHeight, orientation);
    }
  }

  private void notifyKeyboardHeightChanged(int height, int orientation) {
    if (observer != null) {
      observer.onKeyboardHeightChanged(height, orientation);
    }
  }
}
