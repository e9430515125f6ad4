/*
 * Sets a button's typeface once, while it is being built, using AppManager's fonts. The weight is
 * taken from the fontweight attribute of the FLTextView styleable; if that is absent, a raw
 * android:textStyle bold flag gives bold; otherwise the weight is normal.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import flipboard.core.R;
import flipboard.service.AppManager;

/**
 * Button in the app's font: the weight comes from the fontweight attribute (as on
 * {@link FLTextView}), bold when textStyle is bold, else normal.
 */
public class FLButton extends AppCompatButton {

    public FLButton(Context context) {
        super(context);
        applyFontWeight(null);
    }

    public FLButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyFontWeight(attrs);
    }

    public FLButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFontWeight(attrs);
    }

    private void applyFontWeight(@Nullable AttributeSet attrs) {
        // Layout previews skip the font lookup and keep the default typeface.
        if (isInEditMode()) {
            return;
        }
        String fontWeight = null;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FLTextView);
            fontWeight = a.getString(R.styleable.FLTextView_fontweight);
            a.recycle();
            // This fallback runs only when fontweight is absent. 0x1 is bold and 0x3 is
            // bold|italic, so either gives the bold weight. Italic alone stays normal, and italic
            // is never applied here.
            if (fontWeight == null) {
                String style = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (style != null && (style.equals("0x1") || style.equals("0x3"))) {
                    fontWeight = "bold";
                }
            }
        }
        setTypeface(AppManager.getInstance().getFont(fontWeight != null ? fontWeight : "normal"));
    }
}
