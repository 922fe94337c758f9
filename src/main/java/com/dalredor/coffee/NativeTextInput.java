/*
 * Abstract text field driven from native code. Callers size and place it, set its font, colors,
 * padding, spacing, alignment, capitalisation, input mode, hint and return key, change or read its
 * text and selection, and open or close the keyboard. Events go to the TextInputDelegate given in
 * setDelegate. Colors use NativeColor and the return key uses KeyboardReturnType.
 */
package com.dalredor.coffee;

public abstract class NativeTextInput {
  public abstract void initWithSize(float width, float height);

  public abstract void setContentSize(float width, float height);

  public abstract void setDelegate(TextInputDelegate delegate);

  public abstract void setContentPadding(float left, float top, float right, float bottom);

  public abstract void setFont(String query, int size);

  public abstract void setFontColor(NativeColor color);

  public abstract void setSelectedBackgroundColor(NativeColor color);

  public abstract void setSelectedFontColor(NativeColor color);

  public abstract void setText(String text);

  public abstract void setCapitalization(InputCapitalization caps);

  public abstract void setMaxLength(int length);

  public abstract void setLineSpacing(float line_spacing, float paragraph_spacing);

  public abstract void setHorizontalAlign(HorizontalAlign align);

  public abstract void setPosition(float x, float y);

  public abstract void setVisible(boolean v);

  public abstract void setInputMode(InputMode mode);

  public abstract void setReturnType(KeyboardReturnType ret_type);

  public abstract void setInputHint(InputHint hint);

  public abstract void selectText(int start, int end);

  public abstract void setKeepFocus(boolean keep);

  public abstract boolean isEditing();

  public abstract void openKeyboard();

  public abstract void closeKeyboard();

  public abstract String getText();
}
