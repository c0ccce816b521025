/*
 * Text field that shows a clear icon at its right end while it holds text and empties itself when
 * that icon is pressed. onTextChanged shows or hides the icon after each change, and onTouchEvent
 * checks whether a press landed in the icon's strip.
 */
package com.brivero.pocketfire.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;

public class PF_ClearableEditText extends AppCompatEditText {

    private final Drawable clearIcon;

    public PF_ClearableEditText(Context context) {
        this(context, null);
    }

    public PF_ClearableEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PF_ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

         // A platform drawable. Its bounds are set to its intrinsic size because
         // setCompoundDrawables draws nothing without bounds.
         clearIcon = AppCompatResources.getDrawable(context, android.R.drawable.presence_offline);
        if (clearIcon != null) {
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        }
    }

    /**
     * A press counts only while the icon is shown and x lies past width minus right padding minus
     * icon width. For example, with width 600, padding 20 and icon 48, that means x > 532. The
     * event is still passed on, so focus and cursor handling go on as usual.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // if the cross button is pressed we clear the text
        if ((getCompoundDrawables()[2] != null) && (event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            setText("");
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // This also runs after a clear press, since setText("") changes the text, which hides the
        // icon again.
        setClearIconVisible(getText().length() > 0);
    }

    /**
     * Conditionally adds drawable at the end of the text box
     * @param visible True if the drawable should be made visible
     */
    protected void setClearIconVisible(boolean visible) {
        // Index 2 is the right-hand drawable. Comparing with the current state skips the reset
        // when nothing changes. Setting it replaces all four slots, so any left, top or bottom
        // drawable is removed.
        boolean wasVisible = getCompoundDrawables()[2] != null;
        if (visible != wasVisible) {
            setCompoundDrawables(null, null, visible ? clearIcon : null, null);
        }
    }
}
