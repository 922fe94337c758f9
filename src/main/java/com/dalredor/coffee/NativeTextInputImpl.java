/*
 * Wraps an EditText subclass that sits in a FrameLayout container only while editing, and reports
 * edits, returns and the end of editing to a TextInputDelegate. initWithSize must run first,
 * because it creates mInput and every setter and getter uses it. openKeyboard registers the field
 * with the PlatformViewManager under mViewId, adds it to the container and shows the soft
 * keyboard. innerCloseKeyboard or a focus loss in onFocusChange undoes this, and mViewAdded makes
 * sure only the first of them tears the field down. The input type is the OR of three bit groups
 * that are set separately, and setText hides its own change from the delegate through
 * mChangingText.
 */
package com.dalredor.coffee;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;

public class NativeTextInputImpl extends NativeTextInput implements View.OnFocusChangeListener, TextWatcher, TextView.OnEditorActionListener {
    /**
     * Shared by all instances, so each font name is loaded once and reused. A load that throws
     * stores no entry, so the next call tries again.
     */
    private static final HashMap<String, Typeface> TypeFaceCache = new HashMap<>();
    private static final String TAG = "NativeTextInputImpl";
    /**
     * May stay null; every callback checks it first.
     */
    private TextInputDelegate mDelegate;
    private int mHeight;
    private TextField mInput;
    private int mInputCaps;
    private int mInputFlags;
    private int mInputMode;
    private int mWidth;
    /**
     * mX and mY become the left and bottom margins of the field, so mY is measured upward from the
     * container's bottom edge.
     */
    private int mX;
    private int mY;
    private boolean mMultiline = false;
    private boolean mPassword = false;
    /**
     * True only while setText runs, so onTextChanged does not report programmatic text to the
     * delegate.
     */
    private boolean mChangingText = false;
    /**
     * True from openKeyboard until the field is closed or loses focus; isEditing returns it.
     */
    private boolean mViewAdded = false;
    /**
     * Key under which the field is added to and removed from the PlatformViewManager.
     */
    private final long mViewId;
    private final FrameLayout mContainerView;
    private final PlatformViewManager mPlatformViewManager;

    /**
     * Colors selected text with one reusable ForegroundColorSpan and carries keepFocus, which
     * RenderSurface.claimFocus reads before it takes focus away.
     */
    public class TextField extends EditText {
        private boolean mHasSelectColor;
        private int mSelectColor;
        private ForegroundColorSpan mSelectionForegroundColorSpan;
        /**
         * When true, a touch on the render surface leaves this field focused and its keyboard
         * open.
         */
        public boolean keepFocus = false;

        public TextField(Context context) {
            super(context);
        }

        /**
         * Takes effect at the next selection change, because only onSelectionChanged applies the
         * span.
         */
        public void setSelectedTextColor(int color) {
            this.mSelectColor = color;
            this.mHasSelectColor = true;
        }

        @Override // android.widget.TextView, android.view.View
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            super.onKeyDown(keyCode, event);
            // Back closes as a cancel with no onReturn. Every key is reported handled after super
            // has processed it.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                innerCloseKeyboard(true);
                return true;
            }
            return true;
        }

        @Override // android.widget.TextView
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            if (this.mSelectionForegroundColorSpan == null) {
                if (!this.mHasSelectColor) {
                    return;
                }
                this.mSelectionForegroundColorSpan = new ForegroundColorSpan(this.mSelectColor);
            } else {
                getText().removeSpan(this.mSelectionForegroundColorSpan);
                if (!this.mHasSelectColor) {
                    this.mSelectionForegroundColorSpan = null;
                    return;
                }
            }
            if (selStart > selEnd) {
                int tmp = selEnd;
                selEnd = selStart;
                selStart = tmp;
            }
            getText().setSpan(this.mSelectionForegroundColorSpan, selStart, selEnd, Spanned.SPAN_INTERMEDIATE);
        }
    }

    /**
     * A name that starts with "/" is read as an absolute file path; any other name is an asset
     * path in the container context's assets.
     */
    private Typeface getTypeFace(String fontName) {
        if (!TypeFaceCache.containsKey(fontName)) {
            TypeFaceCache.put(fontName, fontName.startsWith("/") ? Typeface.createFromFile(fontName) : Typeface.createFromAsset(this.mContainerView.getContext().getAssets(), fontName));
        }
        return TypeFaceCache.get(fontName);
    }

    /**
     * Color.rgb sets alpha to full, so the result is always opaque.
     */
    private static int toInt(NativeColor aColor) {
        return Color.rgb(aColor.mRed, aColor.mGreen, aColor.mBlue);
    }

    /**
     * Creates no view; initWithSize has to be called before any other method.
     */
    NativeTextInputImpl(long nativeViewId, FrameLayout containerView, PlatformViewManager manager) {
        this.mViewId = nativeViewId;
        this.mContainerView = containerView;
        this.mPlatformViewManager = manager;
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void initWithSize(float width, float height) {
        this.mWidth = (int) width;
        this.mHeight = (int) height;
        this.mInput = new TextField(this.mContainerView.getContext());
        this.mInput.setBackgroundResource(0);
        this.mInput.setHorizontallyScrolling(!this.mMultiline);
        this.mInput.setPadding(0, 0, 0, 0);
        this.mInput.setGravity(Gravity.TOP);
        this.mInput.setIncludeFontPadding(false);
        this.mInput.setOnFocusChangeListener(this);
        this.mInput.addTextChangedListener(this);
        this.mInput.setOnEditorActionListener(this);
    }

    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && this.mViewAdded) {
            this.mViewAdded = false;
            this.mContainerView.removeView(this.mInput);
            this.mPlatformViewManager.removePlatformView(this.mViewId);
            if (this.mDelegate != null) {
                this.mDelegate.onEditEnded();
            }
        }
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable s) {
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence aS, int aStart, int aCount, int aAfter) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!this.mChangingText && (before != 0 || count != 0)) {
            if (this.mDelegate != null) {
                this.mDelegate.onChanged(s.toString(), start, before, count);
            }
        }
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Enter also sends IME_ACTION_UNSPECIFIED. In multiline mode it falls through, so Enter
        // inserts a newline. GO, SEARCH, SEND, NEXT and DONE each commit with onReturn.
        switch (actionId) {
            case EditorInfo.IME_ACTION_UNSPECIFIED:
                if (!this.mMultiline) {
                    innerCloseKeyboard(false);
                    return true;
                }
                break;
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
                innerCloseKeyboard(false);
                return true;
        }
        // A Back key that arrives with any other action id cancels; returning false leaves the
        // event to the TextView's default handling.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            innerCloseKeyboard(true);
            return true;
        }
        return false;
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setFont(String aFontName, int aFontSize) {
        try {
            this.mInput.setTypeface(getTypeFace(aFontName));
        } catch (RuntimeException ex) {
            Log.w(TAG, "setFont: font '" + aFontName + "' not found");
        }
        this.mInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, aFontSize);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setFontColor(NativeColor aColor) {
        this.mInput.setTextColor(toInt(aColor));
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setSelectedFontColor(NativeColor aColor) {
        this.mInput.setSelectedTextColor(toInt(aColor));
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setSelectedBackgroundColor(NativeColor aColor) {
        // Colors the selection background; the color of the selected text itself comes from the
        // TextField span.
        this.mInput.setHighlightColor(toInt(aColor));
    }

    /**
     * The input type is the OR of mInputFlags, mInputMode and mInputCaps, and each setter replaces
     * only its own part. An unlisted mode keeps the previous mode bits but turns multiline off.
     */
    @Override // com.dalredor.coffee.NativeTextInput
    public void setInputMode(InputMode aMode) {
        boolean multiline;
        switch (aMode) {
            case ANY:
                this.mInputMode = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                multiline = true;
                break;
            case NUMERIC:
                this.mInputMode = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                multiline = false;
                break;
            case PHONE_NUMBER:
                this.mInputMode = InputType.TYPE_CLASS_PHONE;
                multiline = false;
                break;
            case URL:
                this.mInputMode = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                multiline = false;
                break;
            case EMAIL_ADDRESS:
                this.mInputMode = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                multiline = false;
                break;
            case DECIMAL:
                this.mInputMode = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                multiline = false;
                break;
            case SINGLE_LINE:
                this.mInputMode = InputType.TYPE_CLASS_TEXT;
                multiline = false;
                break;
            case PIN_NUMBER:
                this.mInputMode = InputType.TYPE_CLASS_PHONE;
                multiline = false;
                break;
            default:
                multiline = false;
                break;
        }
        // Horizontal scrolling is switched only when the multiline state really changes.
        if (multiline != this.mMultiline) {
            this.mMultiline = multiline;
            this.mInput.setHorizontallyScrolling(!this.mMultiline);
        }
        // For example, hint PASSWORD, mode SINGLE_LINE and caps WORD give TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_CAP_WORDS.
        this.mInput.setInputType(this.mInputFlags | this.mInputMode | this.mInputCaps);
    }

    /**
     * An unlisted hint keeps the previous flags.
     */
    @Override // com.dalredor.coffee.NativeTextInput
    public void setInputHint(InputHint aHint) {
        boolean pass;
        switch (aHint) {
            case NONE:
                this.mInputFlags = 0;
                pass = false;
                break;
            case SENSITIVE:
                this.mInputFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                pass = false;
                break;
            case PASSWORD:
                this.mInputFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                pass = true;
                break;
            case ONE_TIME_PASSWORD:
                // Sets only the variation bit with no class, so the class comes from mInputMode.
                this.mInputFlags = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                pass = false;
                break;
            default:
                pass = false;
                break;
        }
        if (pass != this.mPassword) {
            this.mPassword = pass;
        }
        this.mInput.setInputType(this.mInputFlags | this.mInputMode | this.mInputCaps);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setCapitalization(InputCapitalization aCap) {
        switch (aCap) {
            case ALL_CHARACTERS:
                this.mInputCaps = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
            case NONE:
                this.mInputCaps = 0;
                break;
            case SENTENCE:
                this.mInputCaps = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            case WORD:
                this.mInputCaps = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
        }
        this.mInput.setInputType(this.mInputFlags | this.mInputMode | this.mInputCaps);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setReturnType(KeyboardReturnType aType) {
        int returnType;
        switch (aType) {
            case DEFAULT:
                returnType = EditorInfo.IME_ACTION_NONE;
                break;
            case GO:
                returnType = EditorInfo.IME_ACTION_GO;
                break;
            case NEXT:
                returnType = EditorInfo.IME_ACTION_NEXT;
                break;
            case SEARCH:
                returnType = EditorInfo.IME_ACTION_SEARCH;
                break;
            case SEND:
                returnType = EditorInfo.IME_ACTION_SEND;
                break;
            case DONE:
                returnType = EditorInfo.IME_ACTION_DONE;
                break;
            default:
                returnType = EditorInfo.IME_ACTION_UNSPECIFIED;
                break;
        }
        // IME_FLAG_NO_EXTRACT_UI keeps the IME from switching to its full-screen extract editor.
        this.mInput.setImeOptions(returnType | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setMaxLength(int aLen) {
        if (aLen > 0) {
            this.mInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(aLen)});
        } else {
            this.mInput.setFilters(new InputFilter[0]);
        }
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public boolean isEditing() {
        return this.mViewAdded;
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setContentPadding(float aTop, float aLeft, float aBottom, float aRight) {
        this.mInput.setPadding((int) aLeft, (int) aTop, (int) aRight, (int) aBottom);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setLineSpacing(float aAdd, float aMult) {
        this.mInput.setLineSpacing(aAdd, aMult);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setHorizontalAlign(HorizontalAlign aAlignment) {
        // JUSTIFY is shown centered. TOP is always kept.
        int align = Gravity.LEFT;
        switch (aAlignment) {
            case LEFT:
                align = Gravity.LEFT;
                break;
            case RIGHT:
                align = Gravity.RIGHT;
                break;
            case CENTER:
                align = Gravity.CENTER_HORIZONTAL;
                break;
            case JUSTIFY:
                align = Gravity.CENTER_HORIZONTAL;
                break;
        }
        this.mInput.setGravity(align | Gravity.TOP);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setText(String aText) {
        this.mChangingText = true;
        this.mInput.setText(aText);
        this.mInput.setSelection(this.mInput.getText().length());
        this.mChangingText = false;
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public String getText() {
        return this.mInput.getText().toString();
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void selectText(int index, int count) {
        int end = this.mInput.getText().length();
        int start = index;
        int sel = count;
        if (start < 0) {
            start = 0;
            sel += index;
            if (sel < 0) {
                sel = 0;
            }
        }
        if (start >= end) {
            this.mInput.setSelection(end, end);
            return;
        }
        if (start + sel > end) {
            sel = end - start;
        }
        this.mInput.setSelection(start, start + sel);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setKeepFocus(boolean aKeepFocus) {
        this.mInput.keepFocus = aKeepFocus;
    }

    /**
     * Attaches only once per editing session, but focus and the soft keyboard are requested on
     * every call. Gravity is BOTTOM|LEFT, so mY is measured up from the container's bottom.
     */
    @Override // com.dalredor.coffee.NativeTextInput
    public void openKeyboard() {
        if (!this.mViewAdded) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.mWidth, this.mHeight);
            params.leftMargin = this.mX;
            params.bottomMargin = this.mY;
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            // The field is registered with the manager before it is added to the container, and
            // both happen in one step with setting mViewAdded.
            this.mPlatformViewManager.addPlatformView(this.mViewId, this.mInput);
            this.mContainerView.addView(this.mInput, params);
            this.mViewAdded = true;
        }
        InputMethodManager imm = (InputMethodManager) this.mInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested before the keyboard is shown, so the keyboard opens for this field.
        this.mInput.requestFocus();
        imm.showSoftInput(this.mInput, 0);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void closeKeyboard() {
        innerCloseKeyboard(true);
    }

    /**
     * aCloseReturn true means cancel, and false means commit, which sends onReturn before
     * onEditEnded. When the field is not attached, nothing happens. mViewAdded is cleared first
     * for the same reason as in onFocusChange.
     */
    private void innerCloseKeyboard(boolean aCloseReturn) {
        if (this.mViewAdded) {
            this.mViewAdded = false;
            this.mContainerView.removeView(this.mInput);
            this.mPlatformViewManager.removePlatformView(this.mViewId);
            InputMethodManager imm = (InputMethodManager) this.mContainerView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the container's window token, which works whether or
            // not the field still has focus.
            imm.hideSoftInputFromWindow(this.mContainerView.getWindowToken(), 0);
            if (this.mDelegate != null) {
                if (!aCloseReturn) {
                    this.mDelegate.onReturn();
                }
                this.mDelegate.onEditEnded();
            }
        }
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setPosition(float xInPoints, float yInPoints) {
        this.mX = (int) xInPoints;
        this.mY = (int) yInPoints;
        updatePosition();
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setContentSize(float width, float height) {
        this.mWidth = (int) width;
        this.mHeight = (int) height;
        updatePosition();
    }

    /**
     * Builds the same bottom-left layout that openKeyboard uses, from mWidth, mHeight, mX and mY,
     * so a later attach gets the same placement.
     */
    private void updatePosition() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.mWidth, this.mHeight);
        params.leftMargin = this.mX;
        params.bottomMargin = this.mY;
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        this.mInput.setLayoutParams(params);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setVisible(boolean aVisible) {
        // INVISIBLE keeps the field's layout space, unlike GONE.
        this.mInput.setVisibility(aVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setDelegate(TextInputDelegate aDelegate) {
        this.mDelegate = aDelegate;
    }
}
