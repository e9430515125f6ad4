/*
 * Text view that chooses its app font from a fontweight attribute or from android:textStyle, and
 * turns on AutoSizeText span handling for spanned text. Constructors given attributes resolve the
 * weight and, outside the layout editor, configure the paint; the context-only constructor uses
 * the normal font directly. updateSpanColors later recolours the AutoSizeText.ColorSpan spans in
 * place.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.math.DisplayUtils;
import flipboard.core.R;
import flipboard.service.AppManager;
import app.feed.text.UiUtils;
import app.ads2.AutoSizeText;

public class FLTextView extends AppCompatTextView implements TextDisplayable {

    public FLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontWeight(attrs);
        if (!isInEditMode()) {
            DisplayUtils.configurePaint(getPaint());
        }
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontWeight(attrs);
        if (!isInEditMode()) {
            DisplayUtils.configurePaint(getPaint());
        }
    }

    public FLTextView(Context context) {
        super(context);
        setTypeface(AppManager.getInstance().getFontNormal());
    }

    /**
     * fontweight wins; without it, textStyle 0x1 or 0x3 selects bold and anything else selects
     * normal. attrs is read directly in that case, so it must be non-null.
     */
    private void applyFontWeight(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FLTextView);
        String fontWeight = a.getString(R.styleable.FLTextView_fontweight);
        a.recycle();
        if (fontWeight == null) {
            String style = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            if (style != null && (style.equals("0x1") || style.equals("0x3"))) {
                fontWeight = "bold";
            } else {
                fontWeight = "normal";
            }
        }
        if (!isInEditMode()) {
            setTypeface(AppManager.getInstance().getFont(fontWeight));
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Any span at all, not only AutoSizeText ones, turns on span handling before the text is
        // stored.
        if (text instanceof Spanned) {
            Object[] spans = ((Spanned) text).getSpans(0, text.length(), Object.class);
            if (spans.length > 0) {
                AutoSizeText.enableSpans(this);
            }
        }
        super.setText(text, type);
    }

    public void setTextSizeWithUnit(int unit, int size) {
        super.setTextSize(unit, size);
    }

    public void updateSpanColors(boolean inverted) {
        // White when inverted, link blue otherwise. Only AutoSizeText.ColorSpan spans change, and
        // postInvalidate redraws because those spans are modified in place without a new setText.
        int newColor = UiUtils.getColorRes(getContext(), inverted ? R.color.white : R.color.text_link_darker_blue);
        CharSequence text = getText();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            AutoSizeText.ColorSpan[] existingSpans = spanned.getSpans(0, spanned.length(), AutoSizeText.ColorSpan.class);
            if (existingSpans.length != 0) {
                for (AutoSizeText.ColorSpan foregroundColorSpan : existingSpans) {
                    foregroundColorSpan.setColor(newColor);
                }
                postInvalidate();
            }
        }
    }
}
