package com.dalredor.coffee;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Wraps an EditText that is attached to the container only while editing. openKeyboard adds it;
 * innerCloseKeyboard or focus loss removes it and reports onEditEnded. initWithSize must run
 * first, since every setter uses mInput.
 */
public class NativeTextInputImpl extends NativeTextInput implements View.OnFocusChangeListener, TextWatcher, TextView.OnEditorActionListener {
    /**
     * Shared by all instances and never cleared. A font that fails to load is not stored, so it is
     * tried again on the next call.
     */
    private static final HashMap<String, Typeface> TypeFaceCache = new HashMap<>();
    private static final String TAG = "NativeTextInputImpl";
    private TextInputDelegate mDelegate;
    private int mHeight;
    private TextField mInput;
    private int mInputCaps;
    private int mInputFlags;
    private int mInputMode;
    private int mWidth;
    private int mX;
    private int mY;
    private boolean mMultiline = false;
    private boolean mPassword = false;
    private boolean mChangingText = false;
    private boolean mViewAdded = false;
    private final long mViewId;
    private final FrameLayout mContainerView;
    private final PlatformViewManager mPlatformViewManager;

    /**
     * RenderSurface.claimFocus reads keepFocus, so a touch on the surface does not take focus from
     * this field while it is set.
     */
    public class TextField extends EditText {
        private boolean mHasSelectColor;
        private int mSelectColor;
        private ForegroundColorSpan mSelectionForegroundColorSpan;
        public boolean keepFocus = false;

        public TextField(Context context) {
            super(context);
        }

        public void setSelectedTextColor(int color) {
            this.mSelectColor = color;
            this.mHasSelectColor = true;
        }

        @Override // android.widget.TextView, android.view.View
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            super.onKeyDown(keyCode, event);
            // Key code 4 is KEYCODE_BACK, which closes as a cancel with no onReturn. Every key is
            // reported handled after super has processed it.
            if (keyCode == 4) {
                innerCloseKeyboard(true);
                return true;
            }
            return true;
        }

        @Override // android.widget.TextView
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            ForegroundColorSpan foregroundColorSpan = this.mSelectionForegroundColorSpan;
            if (foregroundColorSpan == null) {
                if (!this.mHasSelectColor) {
                    return;
                }
                this.mSelectionForegroundColorSpan = new ForegroundColorSpan(this.mSelectColor);
            } else {
                getText().removeSpan(foregroundColorSpan);
                if (!this.mHasSelectColor) {
                    this.mSelectionForegroundColorSpan = null;
                    return;
                }
            }
            // The selection runs backwards when the anchor is after the cursor, and setSpan
            // rejects an end before the start.
            if (selStart > selEnd) {
                int tmp = selEnd;
                selEnd = selStart;
                selStart = tmp;
            }
            getText().setSpan(this.mSelectionForegroundColorSpan, selStart, selEnd, 512);
        }
    }

    /**
     * Names starting with "/" are file paths; anything else is an asset path. Load errors reach
     * setFont as a RuntimeException.
     */
    private Typeface getTypeFace(String str) {
        HashMap<String, Typeface> hashMap = TypeFaceCache;
        if (!hashMap.containsKey(str)) {
            hashMap.put(str, str.startsWith("/") ? Typeface.createFromFile(str) : Typeface.createFromAsset(this.mContainerView.getContext().getAssets(), str));
        }
        return hashMap.get(str);
    }

    /**
     * The result is always opaque: Color.rgb fixes alpha at 255.
     */
    private static int toInt(NativeColor aColor) {
        return Color.rgb(aColor.mRed, aColor.mGreen, aColor.mBlue);
    }

    NativeTextInputImpl(long nativeViewId, FrameLayout containerView, PlatformViewManager manager) {
        this.mViewId = nativeViewId;
        this.mContainerView = containerView;
        this.mPlatformViewManager = manager;
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void initWithSize(float x, float y) {
        this.mWidth = (int) x;
        this.mHeight = (int) y;
        this.mInput = new TextField(this.mContainerView.getContext());
        this.mInput.setBackgroundResource(0);
        this.mInput.setHorizontallyScrolling(!this.mMultiline);
        this.mInput.setPadding(0, 0, 0, 0);
        // 48 is Gravity.TOP.
        this.mInput.setGravity(48);
        this.mInput.setIncludeFontPadding(false);
        this.mInput.setOnFocusChangeListener(this);
        this.mInput.addTextChangedListener(this);
        this.mInput.setOnEditorActionListener(this);
    }

    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View v, boolean hasFocus) {
        // The flag is cleared before removeView, so any focus-loss callback the removal triggers
        // does nothing and onEditEnded is reported once. Unlike innerCloseKeyboard, this path
        // neither hides the soft keyboard nor calls onReturn.
        if (!hasFocus && this.mViewAdded) {
            this.mViewAdded = false;
            this.mContainerView.removeView(this.mInput);
            this.mPlatformViewManager.removePlatformView(this.mViewId);
            TextInputDelegate textInputDelegate = this.mDelegate;
            if (textInputDelegate != null) {
                textInputDelegate.onEditEnded();
            }
        }
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable arg0) {
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence aS, int aStart, int aCount, int aAfter) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Ignores changes made by setText and zero-length changes.
        if (!this.mChangingText && (before != 0 || count != 0)) {
            TextInputDelegate textInputDelegate = this.mDelegate;
            if (textInputDelegate != null) {
                textInputDelegate.onChanged(s.toString(), start, before, count);
            }
        }
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // 0 is IME_ACTION_UNSPECIFIED, which Enter also sends. In multiline mode it falls through,
        // so Enter inserts a newline. 2 to 6 are GO, SEARCH, SEND, NEXT and DONE, and each commits
        // with onReturn.
        switch (actionId) {
            case 0:
                if (!this.mMultiline) {
                    innerCloseKeyboard(false);
                    return true;
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                innerCloseKeyboard(false);
                return true;
        }
        // A back key carried in the event closes as a cancel.
        if (event != null && event.getKeyCode() == 4) {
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
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so aFontSize is in pixels.
        this.mInput.setTextSize(0, aFontSize);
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
        this.mInput.setHighlightColor(toInt(aColor));
    }

    /**
     * The input type is the OR of mInputFlags, mInputMode and mInputCaps, and each setter replaces
     * only its own part. Mode values: ANY is TYPE_CLASS_TEXT with MULTI_LINE; NUMERIC and DECIMAL
     * are NUMBER with SIGNED (4098) or with SIGNED and DECIMAL (12290); 3 is PHONE; 17 and 33 are
     * TEXT with URI or EMAIL_ADDRESS. Example: ANY with WORD caps gives 131073 | 8192 = 139265. An
     * unlisted mode keeps the previous mode bits but turns multiline off.
     */
    @Override // com.dalredor.coffee.NativeTextInput
    public void setInputMode(InputMode aMode) {
        boolean mMultiline;
        switch (aMode) {
            case ANY:
                this.mInputMode = 131073;
                mMultiline = true;
                break;
            case NUMERIC:
                this.mInputMode = 4098;
                mMultiline = false;
                break;
            case PHONE_NUMBER:
                this.mInputMode = 3;
                mMultiline = false;
                break;
            case URL:
                this.mInputMode = 17;
                mMultiline = false;
                break;
            case EMAIL_ADDRESS:
                this.mInputMode = 33;
                mMultiline = false;
                break;
            case DECIMAL:
                this.mInputMode = 12290;
                mMultiline = false;
                break;
            case SINGLE_LINE:
                this.mInputMode = 1;
                mMultiline = false;
                break;
            case PIN_NUMBER:
                this.mInputMode = 3;
                mMultiline = false;
                break;
            default:
                mMultiline = false;
                break;
        }
        if (mMultiline != this.mMultiline) {
            this.mMultiline = mMultiline;
            this.mInput.setHorizontallyScrolling(!this.mMultiline);
        }
        this.mInput.setInputType(this.mInputFlags | this.mInputMode | this.mInputCaps);
    }

    /**
     * PASSWORD is TEXT with VARIATION_PASSWORD (129). SENSITIVE (145) and ONE_TIME_PASSWORD (144)
     * use VARIATION_VISIBLE_PASSWORD. An unlisted hint keeps the previous flags.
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
                this.mInputFlags = 145;
                pass = false;
                break;
            case PASSWORD:
                this.mInputFlags = 129;
                pass = true;
                break;
            case ONE_TIME_PASSWORD:
                this.mInputFlags = 144;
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
        // 4096 is CAP_CHARACTERS, 8192 is CAP_WORDS and 16384 is CAP_SENTENCES.
        switch (aCap) {
            case ALL_CHARACTERS:
                this.mInputCaps = 4096;
                break;
            case NONE:
                this.mInputCaps = 0;
                break;
            case SENTENCE:
                this.mInputCaps = 16384;
                break;
            case WORD:
                this.mInputCaps = 8192;
                break;
        }
        this.mInput.setInputType(this.mInputFlags | this.mInputMode | this.mInputCaps);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setReturnType(KeyboardReturnType aType) {
        int mReturnType;
        switch (aType) {
            case DEFAULT:
                mReturnType = 1;
                break;
            case GO:
                mReturnType = 2;
                break;
            case NEXT:
                mReturnType = 5;
                break;
            case SEARCH:
                mReturnType = 3;
                break;
            case SEND:
                mReturnType = 4;
                break;
            case DONE:
                mReturnType = 6;
                break;
            default:
                mReturnType = 0;
                break;
        }
        // 268435456 is IME_FLAG_NO_EXTRACT_UI, which keeps the IME from switching to its
        // full-screen extract editor. DEFAULT maps to IME_ACTION_NONE (1).
        this.mInput.setImeOptions(mReturnType | 268435456);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setMaxLength(int aLen) {
        // Zero or a negative value removes every filter, not just the length limit.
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
        // Reorders top, left, bottom, right into Android's left, top, right, bottom. Fractions are
        // truncated.
        this.mInput.setPadding((int) aLeft, (int) aTop, (int) aRight, (int) aBottom);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setLineSpacing(float aAdd, float aMult) {
        this.mInput.setLineSpacing(aAdd, aMult);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setHorizontalAlign(HorizontalAlign aAlignment) {
        // 3 is LEFT, 5 is RIGHT and 1 is CENTER_HORIZONTAL, so JUSTIFY is shown centered. TOP (48)
        // is always kept.
        int align = 3;
        switch (aAlignment) {
            case LEFT:
                align = 3;
                break;
            case RIGHT:
                align = 5;
                break;
            case CENTER:
                align = 1;
                break;
            case JUSTIFY:
                align = 1;
                break;
        }
        this.mInput.setGravity(align | 48);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setText(String aText) {
        // The guard stops onTextChanged from passing this programmatic text back to the delegate.
        // The caret then moves to the end.
        this.mChangingText = true;
        this.mInput.setText(aText);
        this.mInput.setSelection(this.mInput.getText().length());
        this.mChangingText = false;
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public String getText() {
        return this.mInput.getText().toString();
    }

    /**
     * Clamps an (index, count) range to the text. With a length of 5: (-2, 4) selects 0..2, (3,
     * 10) selects 3..5, and an index at or past the end leaves only a caret at 5.
     */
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
     * every call. Gravity 83 is BOTTOM|LEFT, so mY is measured up from the container's bottom.
     */
    @Override // com.dalredor.coffee.NativeTextInput
    public void openKeyboard() {
        if (!this.mViewAdded) {
            FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(this.mWidth, this.mHeight);
            rl.leftMargin = this.mX;
            rl.bottomMargin = this.mY;
            rl.gravity = 83;
            // The view is registered with the manager before it is added to the container.
            this.mPlatformViewManager.addPlatformView(this.mViewId, this.mInput);
            this.mContainerView.addView(this.mInput, rl);
            this.mViewAdded = true;
        }
        InputMethodManager imm = (InputMethodManager) this.mInput.getContext().getSystemService("input_method");
        this.mInput.requestFocus();
        imm.showSoftInput(this.mInput, 0);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void closeKeyboard() {
        innerCloseKeyboard(true);
    }

    /**
     * true is a cancel and reports only onEditEnded. false commits, calling onReturn and then
     * onEditEnded. Does nothing when the field is not attached.
     */
    private void innerCloseKeyboard(boolean aCloseReturn) {
        if (this.mViewAdded) {
            this.mViewAdded = false;
            this.mContainerView.removeView(this.mInput);
            this.mPlatformViewManager.removePlatformView(this.mViewId);
            InputMethodManager imm = (InputMethodManager) this.mContainerView.getContext().getSystemService("input_method");
            imm.hideSoftInputFromWindow(this.mContainerView.getWindowToken(), 0);
            TextInputDelegate textInputDelegate = this.mDelegate;
            if (textInputDelegate != null) {
                if (!aCloseReturn) {
                    textInputDelegate.onReturn();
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

    private void updatePosition() {
        FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(this.mWidth, this.mHeight);
        rl.leftMargin = this.mX;
        rl.bottomMargin = this.mY;
        rl.gravity = 83;
        this.mInput.setLayoutParams(rl);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setVisible(boolean aVisible) {
        // 4 is INVISIBLE, so the field keeps its layout space, unlike GONE.
        this.mInput.setVisibility(aVisible ? 0 : 4);
    }

    @Override // com.dalredor.coffee.NativeTextInput
    public void setDelegate(TextInputDelegate aDelegate) {
        this.mDelegate = aDelegate;
    }
}
