/*
 * Search text field that shows a clear icon at its end while showClearButton is set and the field
 * holds text, and clears the text when that icon is tapped. A TextWatcher calls
 * updateClearButtonVisibility on every change, which either removes the right compound drawable or
 * installs the unpressed icon. The field's own touch handler shows the pressed icon on touch-down
 * and clears the text on later touch actions inside the icon area. Any listener passed to
 * setOnTouchListener is kept aside and called after that handling.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import app.math.DisplayUtils;
import flipboard.core.R;
import flipboard.service.AppManager;

import androidx.core.content.res.ResourcesCompat;

public class FLSearchEditText extends AppCompatEditText implements TextDisplayable , View.OnTouchListener {

    public interface KeyboardCloseListener {
    }

    /**
     * 11 dp in pixels, used as the compound drawable padding and to widen the vertical hit band.
     */
    private final int clearPadding = DisplayUtils.dpToPx(11.0F, getContext());
    private Drawable clearDrawable;
    private Drawable clearDrawablePressed;
    private boolean inverted;
    private boolean showClearButton;
    private View.OnTouchListener externalTouchListener;

    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Loads both icons once, choosing the inverted set when inverted is on. Both get square bounds
     * from the normal icon's intrinsic height, which setCompoundDrawables needs because it does
     * not set bounds itself. Index 2 is the right slot; the other three slots are kept.
     */
    private void updateClearIcon(final boolean pressed) {
        if(clearDrawable == null) {
            clearDrawable = ResourcesCompat.getDrawable(getResources(), inverted ? R.drawable.input_clear : R.drawable.icon_clear, null);
            int iconSize = clearDrawable.getIntrinsicHeight();
            clearDrawable.setBounds(0, 0, iconSize, iconSize);
            clearDrawablePressed = ResourcesCompat.getDrawable(getResources(), inverted ? R.drawable.input_clear_down : R.drawable.icon_clear_down, null);
            clearDrawablePressed.setBounds(0, 0, iconSize, iconSize);

        }
        this.setCompoundDrawablePadding(clearPadding);
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], pressed ? clearDrawablePressed : clearDrawable, drawables[3]);
    }

    private void init(Context context, AttributeSet attrs) {
        Paint paint = getPaint();
        DisplayUtils.configurePaint(paint);
        if (attrs != null) {
            loadAttributes(context, attrs);
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearButtonVisibility();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // super is called directly because this class's setOnTouchListener only stores an external
        // listener.
        super.setOnTouchListener(this);
        updateClearButtonVisibility();
        // If no IME action id was set, the action key becomes a search action with this label.
        if (getImeActionId() == 0) {
            setImeActionLabel(getResources().getString(R.string.add_more_search_title), EditorInfo.IME_ACTION_SEARCH);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FLTextView);
        String fontWeight = a.getString(R.styleable.FLTextView_fontweight);
        if (fontWeight == null) {
            if (attrs != null) {
                // android:textStyle 0x1 (bold) and 0x3 (bold|italic) map to the bold font;
                // anything else maps to normal.
                String style = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (style != null && (style.equals("0x1") || style.equals("0x3"))) {
                    fontWeight = "bold";
                } else {
                    fontWeight = "normal";
                }
            } else {
                fontWeight = "normal";
            }
        }
        if (!isInEditMode()) {
            setTypeface(AppManager.getInstance().getFont(fontWeight));
        }
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.FLEditText);
        inverted = a.getBoolean(R.styleable.FLEditText_inverted, false);
        showClearButton = a.getBoolean(R.styleable.FLEditText_showClearButton, false);
        a.recycle();

    }

    private void hideClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
    }

    /**
     * Does nothing when showClearButton is off. Otherwise empty text hides the icon and any text
     * shows the unpressed icon.
     */
    void updateClearButtonVisibility() {
        if (showClearButton) {
            CharSequence text = getText();
            if(text.toString().equals("")) {
                hideClearIcon();
            } else {
                updateClearIcon(false);
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {
            // The hit area spans the icon width just inside the right padding, and a vertical band
            // of icon height plus clearPadding centred in the view. Example: height 120, icon 48
            // and padding 33 give y between 19 and 100.
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth())
                    && event.getY() > (getHeight() - clearDrawable.getIntrinsicHeight() - clearPadding) / 2
                    && event.getY() < (getHeight() + clearDrawable.getIntrinsicHeight() + clearPadding) / 2;
            if (tappedX) {
                // Touch-down shows the pressed icon. Any other action in the area, including move,
                // clears the text, and the watcher then hides the icon.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateClearIcon(true);
                }else {
                    setText("");
                }
            }
        }
        // The event is consumed only if the external listener consumes it, so normal editing touch
        // handling still runs.
        return (externalTouchListener != null && externalTouchListener.onTouch(v, event));
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        externalTouchListener = l;
    }

    public void setKeyBoardCloseListener(KeyboardCloseListener closeListener) {
    }
}
