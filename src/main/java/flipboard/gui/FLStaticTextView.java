/*
 * Lays out and draws plain text as a custom view by splitting it into positioned runs rather than
 * using a text layout object. setText stores the text, and formatText normalizes it into the
 * reused chars buffer. formatText then breaks it into Line entries (word runs, soft-hyphen pieces,
 * literal hyphens and ellipses) for a given width and height, and onDraw draws each entry with the
 * shared paint. Both measureContent and onDraw call formatText, which reuses the existing lines
 * when asked for the same size again. Setters that change the text or its metrics clear lines or
 * set layoutDirty so the next pass reflows. Right alignment, full justification and a corner
 * exclusion area change how entries are placed.
 */
package flipboard.gui;

import androidx.core.content.ContextCompat;
import helpers.PaintUtil;
import app.math.StringFormatter;
import app.ads2.TextUtil;
import locale.LocaleUtil;
import flipboard.gui.Activatable;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import flipboard.core.AppResources;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipLog;

import java.util.ArrayList;
import java.util.List;

public class FLStaticTextView extends View implements Activatable, TextDisplayable {
    private static final FlipLog textLogger = FlipLog.getLog("text");
    /**
     * Per-char advance widths of the current normalized run, filled by paint.getTextWidths at the
     * start of each formatText; it is static and shared by every instance, so its contents hold
     * only for the call that filled them, and its size is why formatText caps the run at 8192
     * chars.
     */
    private static final float[] glyphWidths = new float[8192];
    private static final FlipLog measureLogger = FlipLog.getLog("measure");

    /**
     * Normalized copy of the text that every Line indexes into by start and end; it is reallocated
     * only when too short, so chars past the current run can be stale.
     */
    char[] chars;

    /**
     * Gap between lines taken from the font metrics in formatText; consecutive baselines are
     * scaledLineHeight plus this apart.
     */
    public float leading;
    final Paint paint;
    /**
     * Positioned draw entries built by formatText; null means no layout exists for the current
     * text and settings, which forces the next formatText to rebuild.
     */
    private List<Line> lines;

    private ExclusionSide exclusionSide;

    /**
     * When set, Line.draw places each run from the right edge, measureRun measures with the paint,
     * and no ellipsis entry is added.
     */
    boolean rtlAlignment;

    /** Which side the exclusion lives on. */
    public enum ExclusionSide {
        /** Exclude space in the top right corner. */
        TOP_RIGHT,

        /** Exclude space in the bottom right corner. */
        BOTTOM_RIGHT
    }

    /**
     * Size of the exclusion area; on lines inside it the usable width becomes exclusionWidth minus
     * the left padding.
     */
    private int exclusionWidth;
    private int exclusionHeight;
    private int textSize;

    private int textColor;

    private CharSequence text;

    private int maxLines;
    private int minLines;
    /**
     * Count from android:lines; when positive, measureContent sizes the height for this many lines
     * whatever the text holds.
     */
    private int fixedLines;
    /**
     * Lines used by the last formatText, starting at one once any text is laid out and zero when
     * the view stays empty.
     */
    private int lineCount;

    /**
     * fontHeight times lineSpacingMultiplier, the height one line takes before leading is added.
     */
    private float scaledLineHeight;
    private float lineSpacingMultiplier = 1f;

    /**
     * Set when text or size changes so measureContent reflows even if the measure constraints
     * match the cached size.
     */
    private boolean layoutDirty;
    private float fontHeight;

    /** Space between consecutive words. Calculated on-demand. */
    private float spaceWidth;
    private float hyphenWidth;
    private float ellipsisWidth;
    /**
     * Size, padding included, that the current lines were formatted for; formatText returns early
     * when asked for the same size again.
     */
    private int layoutWidth;
    private int layoutHeight;

    private long measureNanos;
    private int measureCalls;
    /**
     * Widest formatted line in content coordinates, used to report a wrap-content width.
     */
    private float maxLineWidth;
    /**
     * Full justification from the justification attribute; switched off whenever right alignment
     * is turned on.
     */
    private boolean justify;

    public FLStaticTextView(Context context) {
        this(context, null);
    }

    public boolean acceptFlag(boolean active) {
        return active;
    }

    /**
     * Whether a word may end between the two characters without an added space.
     */
    private boolean needsSpaceBetween(char ch1, char ch2) {
        // Returns true when the word may end between ch1 and ch2 with no space inserted;
        // formatText's word scan then ends the word there and adds no space width. A ch2 in this
        // first table never starts a new word, so the answer is false.
        switch (ch2) {
        // No break before closing punctuation.
        case ' ': case '!': case '%': case ')': case ',':
        case '.': case ':': case ';': case '>': case '?':
        case ']': case '}': case '\u00a2': case '\u00a8': case '\u00b0':
        case '\u00b7': case '\u00bb': case '\u02c7': case '\u02c9': case '\u2015':
        case '\u2016': case '\u2019': case '\u201d': case '\u201e': case '\u201f':
        case '\u2020': case '\u2021': case '\u203a': case '\u2103': case '\u2236':
        case '\u3001': case '\u3002': case '\u3003': case '\u3006': case '\u3009':
        case '\u300b': case '\u300c': case '\u300d': case '\u300e': case '\u300f':
        case '\u3011': case '\u3015': case '\u3017': case '\u3019': case '\u301e':
        case '\u301f': case '\ufe35': case '\ufe39': case '\ufe3d': case '\ufe3f':
        case '\ufe43': case '\ufe58': case '\ufe5a': case '\ufe5c': case '\uff01':
        case '\uff02': case '\uff05': case '\uff07': case '\uff09': case '\uff0c':
        case '\uff0e': case '\uff1a': case '\uff1b': case '\uff1f': case '\uff3d':
        case '\uff40': case '\uff5c': case '\uff5d': case '\uff5e': case '\uff60':
            return false;
        }
        // A ch1 in this table must stay attached to what follows, so no break is allowed after it.
        switch (ch1) {
        // No break after opening punctuation.
        case '$': case '(': case '*': case ',': case '[':
        case '\u00a3': case '\u00a5': case '\u00ab': case '\u00b7': case '\u2018':
        case '\u201c': case '\u3008': case '\u300a': case '\u300c': case '\u300e':
        case '\u3010': case '\u3014': case '\u3016': case '\u3018': case '\u301d':
        case '\ufe57': case '\ufe59': case '\ufe5b': case '\uff04': case '\uff08':
        case '\uff0e': case '\uff3b': case '\uff5b': case '\uff5f': case '\uffe1':
        case '\uffe5':
            return false;
        }
        // After these chars a break is allowed at once; for example in "well-known" the pair '-'
        // and 'k' passes the first two tables and lands here, so the text can wrap after the
        // hyphen.
        switch (ch1) {
        case '-': case '\u00b7': case '\u3001': case '\u3002': case '\u3009':
        case '\u300b': case '\u3011': case '\uff02': case '\uff07': case '\uff09':
        case '\uff0c': case '\uff0e': case '\uff1f': case '\uff5d':
            // No need for a space after these chars.
            return true;
        }
        if (ch1 >= 0x4E00 && ch1 <= 0x9FAF) {
            // No need for a space before or after CJK ideographs.
            return true;
        }
        if (ch2 >= 0x4E00 && ch2 <= 0x9FAF) {
            return true;
        }
        if (ch1 >= 0x3040 && ch1 <= 0x309F) {
            // hiragana can break where it meets non-hiragana
            return (ch2 < 0x3040 || ch2 > 0x309F);
        }
        if (ch2 >= 0x3040 && ch2 <= 0x309F) {
            return (ch1 < 0x3040 || ch1 > 0x309F);
        }
        // The same rule as for hiragana, applied to the 0x31F0 to 0x31FF block: a break comes only
        // where a char from that block meets one outside it.
        if (ch1 >= 0x31F0 && ch1 <= 0x31FF) {
            return (ch2 < 0x31F0 || ch2 > 0x31FF);
        }
        if (ch2 >= 0x31F0 && ch2 <= 0x31FF) {
            return (ch1 < 0x31F0 || ch1 > 0x31FF);
        }
        // Any other pair, such as two Latin letters, stays in one word and can break only at
        // whitespace.
        return false;
    }

    private void prepareLayout() {}

    /** Measure pass, called during layout. */
    private void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // With fixedLines the height is set before any layout: AT_MOST is cut to the most whole
        // lines that fit, at most fixedLines, and UNSPECIFIED gets exactly fixedLines; both then
        // count as EXACTLY. Example: scaledLineHeight 20, leading 4, a 100 px cap and fixedLines 3
        // give 1 + (int) (80 / 24) = 4 lines that fit, min(3, 4) = 3, and a height of padding plus
        // ceil(20 + 2 * 24) = 68.
        if (fixedLines > 0) {
            // If the size mode is AT_MOST (a cap) calculate the height based on worst case height.
            if (heightMode == MeasureSpec.AT_MOST) {
                // Calculate the maximum number of lines based on
                // worst case height. If the calculated number is
                // greater than the actual line count expected, ignore it.
                maxHeight = getPaddingTop() + (int) Math.ceil(scaledLineHeight + (Math.min(fixedLines, 1 + (int) ((maxHeight - scaledLineHeight) / (scaledLineHeight + leading))) - 1) * (scaledLineHeight + leading))
                        + getPaddingBottom();
                heightMode = MeasureSpec.EXACTLY;
            }
            // If the size mode is UNSPECIFIED, the parent
            // doesn't know how big we want to be. Just say we
            // want room for the specified lines.
            else if (heightMode == MeasureSpec.UNSPECIFIED) {
                maxHeight = getPaddingTop() + (int) Math.ceil(scaledLineHeight + (fixedLines - 1) * (scaledLineHeight + leading)) + getPaddingBottom();
                heightMode = MeasureSpec.EXACTLY;
            }
        }

        // With both dimensions fixed no layout is needed to answer, so the lines are left for
        // onDraw to build at the real size.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(maxWidth, maxHeight);
            return;
        }

        // Convert UNSPECIFIED into unbounded
        if (widthMode == 0)
            maxWidth = Integer.MAX_VALUE;
        // MeasureSpec.UNSPECIFIED is mode 0, so these tests turn it into an unbounded size.
        if (heightMode == 0)
            maxHeight = Integer.MAX_VALUE;

        // Format text if the constraints changed
        if (maxHeight != layoutHeight || (maxWidth != layoutWidth && maxWidth != getPaddingLeft() + (int) Math.ceil(maxLineWidth) + getPaddingRight()) || layoutDirty) {
            formatText(maxWidth, maxHeight);
            layoutDirty = false;
        }

        // Wrap-content width is the widest line rounded up plus padding.
        if (widthMode != MeasureSpec.EXACTLY)
            maxWidth = getPaddingLeft() + (int) Math.ceil(maxLineWidth) + getPaddingRight();

        // Wrap-content height gives the first line its full height and adds scaledLineHeight plus
        // leading for each further line; with lineCount 0 the text term comes to minus leading,
        // leaving about the padding alone.
        if (heightMode != MeasureSpec.EXACTLY)
            maxHeight = getPaddingTop() + (int) Math.ceil(scaledLineHeight + (lineCount - 1) * (scaledLineHeight + leading)) + getPaddingBottom();

        setMeasuredDimension(Math.max(0, maxWidth), Math.max(0, maxHeight));
    }

    /**
     * Debug check run after an ellipsis stop when the text log is on: it warns about entries that
     * run past maxWidth, start left of zero, or whose stored width differs from the paint's
     * measurement.
     */
    private void validateLines(String op, int maxWidth) {
        if (lines != null) {
            for (Line line : lines) {
                if (line.x + line.width > maxWidth) {
                    FlipLog.mainLog.warn("invalid line width: %f > %f, %s", line.x + line.width, maxWidth, line);
                }
                if (line.x < 0) {
                    FlipLog.mainLog.warn("invalid x position: %s", line);
                }
                if (line.width != paint.measureText(line.getLineText())) {
                    FlipLog.mainLog.warn("invalid string width: %f != %f, %s", line.width, paint.measureText(line.getLineText()), line);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (Line line : lines) {
                if (sb.length() > 0) {
                    sb.append("|");
                }
                sb.append(line.toString());
            }
        }
    }

    /** Distance between the baselines of consecutive lines. */
    public float getLineHeight() {
        // Only meaningful after formatText has set both values from the current paint.
        return scaledLineHeight + leading;
    }

    /** Reflow the text. */
    private void formatText(int maxWidth, int maxHeight) {
        prepareLayout();
        // Cached lines hold only for the exact width and height they were built for; setters that
        // change text or settings null lines to get past this check.
        if (lines != null && layoutWidth == maxWidth && layoutHeight == maxHeight)
            // no work needed, we already have the lines
            return;
        textLogger.debug("formatText mw=%d/%d, mh=%d/%d", maxWidth, layoutWidth, maxHeight, layoutHeight);

        // Metrics are read from the paint on every reflow, so a new size or typeface shows up
        // here; fm.top is negative, so fontHeight spans the full top-to-bottom extent.
        Paint.FontMetrics fm = paint.getFontMetrics();
        fontHeight = fm.bottom - fm.top;
        scaledLineHeight = fontHeight * lineSpacingMultiplier;
        leading = fm.leading;
        layoutWidth = maxWidth;
        layoutHeight = maxHeight;

        // Clean the slate
        lines = new ArrayList<Line>(10);
        lineCount = 0;
        maxLineWidth = 0;

        // Get width and height constraints
        maxWidth -= getPaddingLeft();
        maxWidth -= getPaddingRight();
        maxHeight -= getPaddingTop();
        maxHeight -= getPaddingBottom();

        // Allow no text if we won't fit any lines
        if (maxWidth <= 0 || maxHeight < scaledLineHeight)
            return;

        // Allow no text if no lines were permitted
        if (maxLines < 0)
            return;

        int nchars = text.length();
        if (nchars == 0)
            return;
        // The view stays empty when fewer than minLines lines fit; for example minLines 3 with 20
        // px lines needs 60 px of content height.
        if (minLines > 0 && maxHeight < scaledLineHeight * minLines) {
            return;
        }

        // Create a character run with whitespace normalized
        if (chars == null || chars.length < nchars)
            chars = new char[nchars];
        // Normalization stops at the maxLines-th newline and drops soft hyphens for single-line
        // views; the result is capped at the glyphWidths size, so longer text is cut off.
        nchars = Math.min(copyNormalizedChars(text, 0, nchars, chars, maxLines, maxLines != 1), 8192);
        // Text made only of whitespace or control chars normalizes to nothing and lays out no
        // lines.
        if (nchars == 0)
            return;

        // Cache the widths of all glyphs
        paint.getTextWidths(chars, 0, nchars, glyphWidths);
        // Space, hyphen and ellipsis widths are measured once and kept until setTextSize or
        // setTypeface resets spaceWidth to zero.
        if (spaceWidth == 0) {
            float[] widths = new float[3];
            paint.getTextWidths(" -" + (char) 0x2026, 0, 3, widths);
            spaceWidth = widths[0];
            hyphenWidth = widths[1];
            ellipsisWidth = widths[2];
        }

        // Setup pointers to iterate through words and lines
        char[] ca = chars;
        // y is the baseline of the current line; starting at -fm.top puts the first line's top at
        // the content edge.
        float y = -fm.top;
        lineCount = 1;
        // min is the last line number allowed: maxLines, where 0 means no limit, capped by how
        // many lines fit the height. Example: content height 100, scaledLineHeight 20 and leading
        // 4 give 1 + (int) (80 / 24) = 4.
        int min = maxLines == 0 ? Integer.MAX_VALUE : maxLines;
        min = Math.min(min, 1 + (int) ((maxHeight - scaledLineHeight) / (scaledLineHeight + leading)));
        // overflow stays true while the last allowed line is being built; there, text that does
        // not fit ends in an ellipsis instead of wrapping.
        boolean overflow = lineCount >= min;
        char ch = ca[0];
        Line lastLine = null;
        // t is the read index into ca and ch the char at t, with 0 marking the end; normalization
        // removes control chars, so a real 0 never appears in the run.
        int t = 0;
        // Stays true until a word is placed on the current line; only a line's first word may be
        // cut when it is too wide.
        boolean firstWord = true;
        // Counts justified entries on this line that are followed by a space, the gaps the squeeze
        // step can widen.
        int nSpaces = 0;
        int lineStart = 0; // index in lines of the first entry on the current line
        float x = 0;

        // Each pass handles one word: scan it, then place it on the current line, wrap, or stop.
        letterLoop: while (true) {
            // A line is in the exclusion area when its top lies above exclusionHeight for
            // TOP_RIGHT, or when y - fm.top lies below maxHeight - exclusionHeight for
            // BOTTOM_RIGHT; with no side set neither test holds.
            final boolean makingLineInExcludeRect = exclusionSide == ExclusionSide.TOP_RIGHT ? fm.top + y < exclusionHeight : exclusionSide == ExclusionSide.BOTTOM_RIGHT
                    && y - fm.top > maxHeight - exclusionHeight;

            maxLineWidth = Math.min(maxLineWidth, maxWidth);
            final int lineMaxWidth;
            if (makingLineInExcludeRect) {
                lineMaxWidth = exclusionWidth - getPaddingLeft();
            } else {
                lineMaxWidth = maxWidth;
            }

            // Past the end of the string?
            if (ch == 0) {
                maxLineWidth = Math.max(maxLineWidth, x);
                break;
            }

            // Skip over whitespace
            if (ch == ' ' || ch == 0x200B) {
                if (++t == nchars)
                    ch = 0;
                else
                    ch = ca[t];
            }

            // Scan across the word and stop when the word has reached a boundary
            int linesBefore = lines.size();
            int wordStart = t;
            int commitLines = linesBefore;
            float cw = 0;
            float sum = 0;
            float committedSum = 0;
            boolean hyphenCommitted = false;
            int commitIndex = wordStart;
            int wordEnd;
            boolean needsSpace;
            while (true) {
                // The word ends at whitespace, a newline or the end of the run; needsSpace then
                // means a space width follows it on the line.
                if (ch == 0 || ch == '\n' || ch == ' ' || ch == 0x200B) {
                    wordEnd = t;
                    needsSpace = true;
                    break;
                }
                char prevCh = ch;
                // The soft hyphen's own width is never counted; the piece before it becomes its
                // own entry only if that piece plus a hyphen still fits, and lastLine is cleared
                // so later words start new entries.
                if (ch == 0x00AD) {
                    // Soft hyphen: emit the part so far if it fits together with a hyphen
                    float partX = x + sum;
                    if (partX + cw + hyphenWidth <= lineMaxWidth) {
                        lines.add(new Line(wordStart, t, partX, y, cw));
                        wordStart = t + 1;
                        sum += cw;
                        if (x + sum + hyphenWidth <= lineMaxWidth) {
                            // Remember this point to wrap back to
                            commitLines = lines.size();
                            commitIndex = wordStart;
                            committedSum = sum;
                            hyphenCommitted = true;
                        }
                        lastLine = null;
                        cw = 0;
                        firstWord = false;
                    }
                } else {
                    cw += glyphWidths[t];
                }
                if (++t == nchars)
                    ch = 0;
                else
                    ch = ca[t];
                // A break allowed between prevCh and ch ends the word with no space, so the next
                // word is placed directly against it.
                if (ch != 0 && needsSpaceBetween(prevCh, ch)) {
                    textLogger.debug("needsspace=false, ch='%c', ch=0x%x", ch, (int) ch);
                    wordEnd = t;
                    needsSpace = false;
                    break;
                }
            }

            // Placement restarts at commitIndex, which is either the word start or just past the
            // last soft hyphen that fit, so only the unplaced tail is measured and possibly
            // wrapped.
            int runStart = commitIndex;
            t = commitIndex;
            lineBreak: {
                // Special case. If the word is too large to fit on the line all
                // by itself, truncate it and break it here.
                if (firstWord) {
                    float partX = x + sum;
                    float wordEndX = partX + measureRun(ca, runStart, wordEnd - runStart, cw);
                    if (wordEndX > lineMaxWidth) {
                        // Chars are trimmed from the end until the run fits; the kept part stays
                        // on this line and t = wordEnd starts the rest on the next. Example: on a
                        // 100 px line with 12 px glyphs, a 10-char word keeps 8 chars, 96 px.
                        while (wordEnd > wordStart && partX + measureRun(ca, runStart, wordEnd - runStart, cw) > lineMaxWidth) {
                            ch = ca[--wordEnd];
                            cw -= glyphWidths[wordEnd];
                        }
                        // Add ellipsis if this is the last allowed line
                        if (overflow) {
                            // On the last allowed line the run is trimmed further until an
                            // ellipsis fits after it.
                            float runWidth = measureRun(ca, runStart, wordEnd - runStart, cw);
                            while (wordEnd > wordStart && partX + runWidth + ellipsisWidth > lineMaxWidth) {
                                cw -= glyphWidths[--wordEnd];
                                runWidth = measureRun(ca, runStart, wordEnd - runStart, cw);
                            }

                            // The word might be empty here if the first char of the word didn't fit
                            if (wordStart < wordEnd) {
                                lines.add(new Line(wordStart, wordEnd, partX, y, runWidth));
                            }

                            textLogger.debug("word ellipsis firstWord=%s, s=%d, i=%d, nchars=%d/%d, text=%s", firstWord, wordStart, wordEnd, nchars, text.length(), text);

                            // Right-aligned text gets only the truncated run, with no ellipsis
                            // entry.
                            if (!rtlAlignment)
                                lines.add(new LiteralLine("\u2026", partX + runWidth, y, ellipsisWidth));

                            maxLineWidth = Math.max(maxLineWidth, partX + runWidth + ellipsisWidth);
                            break letterLoop;
                        }
                        // On lines before the last, the cut part gets its own entry and the line
                        // wraps at once.
                        lines.add(new Line(wordStart, wordEnd, partX, y, cw));
                        maxLineWidth = Math.max(maxLineWidth, partX + cw);
                        y += leading + scaledLineHeight;
                        lineStart = lines.size();
                        overflow = ++lineCount >= min;
                        t = wordEnd;
                        break lineBreak;
                    }
                }

                // Width of the word tail: the cached glyph sum, or a paint measurement when right
                // aligned.
                float runWidth = measureRun(ca, runStart, wordEnd - runStart, cw);

                if (overflow) {
                    float wsum = x + sum + runWidth;
                    // When this word is the last in the text no ellipsis follows it, so only the
                    // word itself must fit.
                    float ellipsis = ch == 0 ? 0 : ellipsisWidth;

                    // We're listing one line too many. Terminate here.
                    if (ellipsis + wsum > lineMaxWidth) {
                        textLogger.debug("x=%f, ww=%f, cw=%f, ch=0x%x, mw=%f, sum=%f, i=%d, nchars=%d/%d, text=%s", x, sum, runWidth, (int) ch, lineMaxWidth, wsum, wordEnd, nchars, text.length(), text);

                        // Check whether the rest of the text still fits behind this word
                        float remainder = ch == 0 ? -1 : lineMaxWidth - wsum;
                        for (int k = wordEnd; k < nchars && remainder >= 0; k++) {
                            remainder -= glyphWidths[k];
                        }
                        textLogger.debug("remainder=%f", remainder);

                        if (remainder < 0) {
                            // Replace this word with an ellipsis.
                            textLogger.debug("ellipsis y=%f, lh=%f, mh=%f, lc=%d, ml=%d, x=%f, mw=%f, ew=%f", y, scaledLineHeight, maxHeight, lineCount, maxLines, wsum, lineMaxWidth, ellipsisWidth);
                            // Entries added for this word, soft-hyphen pieces included, are
                            // dropped, and the ellipsis takes the word's place at x.
                            lines.subList(linesBefore, lines.size()).clear();

                            if (!rtlAlignment)
                                lines.add(new LiteralLine("\u2026", x, y, ellipsisWidth));

                            maxLineWidth = Math.max(maxLineWidth, x + ellipsisWidth);
                            if (textLogger.isEnabled())
                                validateLines("ellipsis", lineMaxWidth);
                            break letterLoop;
                        }
                    }
                }

                float partX = x + sum;
                float wsum = partX + runWidth;
                if (!(wsum > lineMaxWidth)) {
                    // The word fits: add a new line entry (or extend the last one)
                    if (wordStart < wordEnd) {
                        // Without justification, consecutive words on a line merge into one entry
                        // whose char range takes in the single space between them; with
                        // justification each word keeps its own entry so squeeze can shift it.
                        if (lastLine == null || justify) {
                            Line line = new Line(wordStart, wordEnd, partX, y, runWidth);
                            lines.add(line);
                            if (ch == ' ') {
                                line.endsWithSpace = true;
                                nSpaces++;
                            }
                            lastLine = line;
                        } else {
                            lastLine.end = wordEnd;
                            // The merged width runs from the entry's x to the end of the new word,
                            // so it includes the space width added between them.
                            lastLine.width = wsum - lastLine.x;
                        }
                    }
                    // Move the x coord to the far side of this word and keep adding words
                    x += sum + runWidth;
                    // A hard newline ends the line even though the word fit; on the last allowed
                    // line the layout stops here with no ellipsis.
                    if (ch == '\n') {
                        maxLineWidth = Math.max(maxLineWidth, x + sum);
                        if (overflow)
                            break letterLoop;
                        y += leading + scaledLineHeight;
                        lineStart = lines.size();
                        overflow = ++lineCount >= min;
                        // consume the new line character
                        ch = ++wordEnd == nchars ? 0 : ca[wordEnd];
                        t = wordEnd;
                        lastLine = null;
                        x = 0;
                        firstWord = true;
                        nSpaces = 0;
                    } else if (ch != 0) {
                        // A space width is added only before a real space; after a zero-width
                        // space or a break found by needsSpaceBetween the next word starts right
                        // where this one ended.
                        if (ch != 0x200B && needsSpace)
                            x += spaceWidth;
                        t = wordEnd;
                        firstWord = false;
                    } else {
                        t = wordEnd;
                    }
                    // The line continues, so the reset of per-line state after this block is
                    // skipped.
                    continue;
                }

                // The word doesn't fit: go back to the last commit point and wrap
                if (linesBefore < commitLines)
                    sum = committedSum;

                // If this word left a soft-hyphen commit, its pieces up to that point stay on the
                // line and sum becomes their width; otherwise t is back at the word start and the
                // whole word moves to the next line. ch is reloaded to match t.
                ch = t == nchars ? 0 : ca[t];
                // Remove the lines which wouldn't fit
                lines.subList(commitLines, lines.size()).clear();

                // If the line ended at a soft hyphen, add a visible hyphen
                if (hyphenCommitted) {
                    // The visible hyphen goes right after the kept pieces, and its width counts
                    // toward the line's width.
                    lines.add(new LiteralLine("-", x + committedSum, y, hyphenWidth));
                    sum += hyphenWidth;
                }

                // Spread the words to justify the line
                squeeze: {
                    // The last allowed line is never justified, since layout stops after it.
                    if (!justify || overflow) {
                        break squeeze;
                    }
                    // For example, with 4 px spaces a line must be wider than 200 px to be
                    // justified.
                    if (!(lineMaxWidth > spaceWidth * 50)) {
                        // really small text needs no squeezing
                        break squeeze;
                    }

                    // No extra space after the last word
                    if (justify && lastLine != null && lastLine.endsWithSpace)
                        nSpaces--;
                    // With no gaps left there is nothing to widen.
                    if (nSpaces <= 0)
                        break squeeze;

                    // Leftover width is split evenly over the gaps, and only when each share is
                    // under three space widths; looser lines stay ragged. Example: a 600 px line
                    // with 580 px used, 4 gaps and 4 px spaces gives 5 px per gap, under 12, so
                    // the five entries move by 0, 5, 10, 15 and 20.
                    float squeezeSpace = (lineMaxWidth - (x + sum)) / nSpaces;
                    if (squeezeSpace < spaceWidth * 3) {
                        float delta = 0;
                        for (; lineStart < lines.size(); lineStart++) {
                            Line l = lines.get(lineStart);
                            l.x += delta;
                            if (l.endsWithSpace)
                                delta += squeezeSpace;
                        }
                        // A justified line fills the whole width, so it is now the widest line.
                        maxLineWidth = lineMaxWidth;
                    }
                }

                // Extend the max width (if appropriate)
                maxLineWidth = Math.max(maxLineWidth, x + sum);
                // On the last allowed line, a word that does not fit ends the layout here.
                if (overflow)
                    break letterLoop;

                y += leading + scaledLineHeight;
                lineStart = lines.size();
                overflow = ++lineCount >= min;
            }
            // Reached after every wrap: the next line starts empty at x 0 and may again cut an
            // oversized first word.
            lastLine = null;
            x = 0;
            firstWord = true;
            nSpaces = 0;
        }

        if (textLogger.isEnabled())
            textLogger.info("format mw=%f, mh=%f, ml=%d, lc=%d, wl=%f, fc=%d, \"%s\"", maxWidth, maxHeight, maxLines, lineCount, maxLineWidth, lines.size(), TextUtil.ellipsize(getText().toString(), 65));
    }

    /**
     * Normalize a character run from a string.
     *
     * <ul>
     * <li>Control and private use characters are removed
     * <li>Runs of whitespace are collapsed to a single space, {@code \r} and {@code \r\n} become {@code \n}
     * <li>Leading and trailing whitespace is removed
     * </ul>
     *
     * @param ca The source string.
     * @param start The start index.
     * @param end The end index.
     * @param out The output buffer. Must be {@code end} characters large, at a minimum. Always a copy, even if the string is not modified.
     * @return The length of the output run.
     */
    private static int copyNormalizedChars(CharSequence ca, int start, int end, char[] out, int maxLines, boolean allowHyphen) {
        // Counts newlines written so far, for the maxLines cut below.
        int len = 0;
        int lines = 0;
        // The text is copied into out and then compacted in place; this works because each kept
        // code point is written at len, which never passes the read index i.
        TextUtils.getChars(ca, start, end, out, 0);

        for (int i = 0; i < end;) {
            // Reading by code point keeps surrogate pairs together, so a char outside the BMP is
            // copied or dropped whole.
            final int cp = Character.codePointAt(out, i, end);
            i += Character.charCount(cp);

            int ncp = cp;
            if (cp == '\r') {
                // Skip all \r and \r\n
                if (i < end && out[i] == '\n') {
                    continue;
                }
                ncp = '\n';
            } else if (cp == '\n' || cp > 0x20 && cp < 0x7F) {
                // keep printable ASCII characters
            } else if (cp == '\u00AD') {
                // keep soft hyphens
                if (!allowHyphen) {
                    continue;
                }
            } else if (cp == '\u200B' || cp == '\u00A0') {
                // keep zero width and non breaking spaces
            } else if (Character.isSpaceChar(cp)) {
                // The ASCII space lands here because the printable range starts above 0x20; a
                // space char is kept only after a char that is not one, so "a   b" becomes "a b",
                // and a space after a non-breaking space is dropped too.
                if (len == 0 || Character.isSpaceChar(out[len-1])) {
                    // reject whitespace at the beginning of the string
                    // or if the previous character is a space
                    continue;
                }
                // replace other whitespace with ascii space
                ncp = 0x20;
            } else if (Character.isISOControl(cp) || Character.getType(cp) == Character.PRIVATE_USE) {
                // skip control and private use characters
                continue;
            }

            if (ncp == '\n') {
                ++lines;
                // Example: maxLines 2 with "a\nb\nc" stops at the second newline and gives "a\nb";
                // 0 means no limit.
                if (maxLines > 0 && lines >= maxLines)
                    break;
                // remove space before new line
                if (len > 0 && out[len-1] == ' ') {
                    len--;
                }
            }
            len += Character.toChars(ncp, out, len);
        }
        // Trim trailing whitespace
        while (len > 0 && Character.isSpaceChar(out[len-1]))
            len--;

        return len;
    }

    /**
     * When right aligned, measures nchars chars from index with the paint and drops the fraction;
     * otherwise returns defval, the caller's sum of cached glyph widths.
     */
    private float measureRun(char[] string, int index, int nchars, float defval) {
        if (rtlAlignment) {
            return (int) paint.measureText(string, index, nchars);
        }
        return defval;
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public int getMinLines() {
        return minLines;
    }

    public Paint getPaint() {
        return paint;
    }

    public CharSequence getText() {
        return text;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setText(CharSequence text, String language) {
        prepareLayout();
        // Null is treated as empty text.
        if (text == null) {
            text = "";
        }
        // Unchanged text does nothing, so the cached lines survive; a change drops them and
        // schedules both a redraw and a layout.
        if (!text.equals(this.text)) {
            setContentDescription(text);
            this.text = text;
            lines = null;
            layoutDirty = true;
            invalidate();
            requestLayout();
            // A direction of 1 from LocaleUtil turns on right alignment and turns off
            // justification; other values leave both flags as they were.
            if (LocaleUtil.getLayoutDirection(language) == 1) {
                justify = false;
                rtlAlignment = true;
            }
        }
    }

    /** The text in the given language, which sets its direction (see setText(text, language)). */
    public void setTextWithStyle(CharSequence text, String language) {
        setText(text, language);
    }

    /** The text size, size in the TypedValue unit given (COMPLEX_UNIT_PX, COMPLEX_UNIT_SP ...). */
    public void setTextSizeUnit(int unit, int size) {
        setTextSize(unit, size);
    }

    public void setTextSize(int unit, int size) {
        prepareLayout();
        // The paint gets the size converted to pixels in the given unit, while textSize keeps the
        // number as passed.
        paint.setTextSize(TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics()));
        // Zero makes the next formatText remeasure the space, hyphen and ellipsis at the new size.
        spaceWidth = 0;
        textSize = size;
        lines = null;
        layoutDirty = true;
        invalidate();
        requestLayout();
    }

    public void setExclusion(ExclusionSide side, int width, int height) {
        prepareLayout();
        // Identical settings return early, so the cached lines stay.
        if (width == exclusionWidth && height == exclusionHeight && side == exclusionSide) {
            return;
        }
        exclusionWidth = width;
        exclusionHeight = height;
        exclusionSide = side;
        lines = null;
        layoutDirty = true;
        forceLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (textLogger.isEnabled()) {
            // Debug overlay showing the bounds, the padding and the exclusion box
            Paint debugPaint = new Paint();
            debugPaint.setColor(635453472);
            canvas.drawRect(0, 0, getWidth(), getHeight(), debugPaint);
            debugPaint.setColor(636506176);
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom(), debugPaint);
            debugPaint.setColor(-16776961);
            canvas.drawLine(0, 0, getWidth(), getHeight(), debugPaint);
            canvas.drawLine(0, getHeight(), getWidth(), 0, debugPaint);
            if (exclusionWidth > 0 || exclusionHeight > 0) {
                debugPaint.setColor(-7851026);
                canvas.drawRect(exclusionWidth, 0, getWidth(), exclusionHeight, debugPaint);
            }
        }
        // Builds lines at the actual view size; this reuses them when measure already formatted at
        // exactly that size.
        formatText(getWidth(), getHeight());
        paint.setColor(textColor);
        // Right-aligned runs are placed from getWidth() in Line.draw, so the origin moves left by
        // the right padding instead of right by the left padding.
        if (rtlAlignment) {
            canvas.translate(-getPaddingRight(), getPaddingTop());
        } else {
            canvas.translate(getPaddingLeft(), getPaddingTop());
        }
        // With a spacing multiplier the extra height is split above and below each line;
        // fontHeight 20 and multiplier 1.5 give 30 px lines and a 5 px shift down.
        if (lineSpacingMultiplier != 1f) {
            canvas.translate(0, (scaledLineHeight - fontHeight) / 2);
        }
        for (Line line : lines) {
            line.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With the measure log on, calls and time spent are summed into measureCalls and
        // measureNanos; the measure work is the same either way.
        if (measureLogger.isEnabled()) {
            measureCalls++;
            long start = System.nanoTime();
            measureContent(widthMeasureSpec, heightMeasureSpec);
            measureNanos += System.nanoTime() - start;
            return;
        }
        measureContent(widthMeasureSpec, heightMeasureSpec);
    }

    public void setLineSpacingMultiplier(float multiplier) {
        lineSpacingMultiplier = multiplier;
    }

    public void setMaxLines(int maxLines) {
        // Zeroing the cached size and lines makes the next formatText reflow with the new limit;
        // this method does not itself request a layout or redraw.
        layoutHeight = 0;
        layoutWidth = 0;
        lines = null;
        this.maxLines = maxLines;
    }

    public void setMinLines(int minLines) {
        this.minLines = minLines;
    }

    public void setRtlAlignment(boolean rtl) {
        // Justification is turned off when right alignment is set, and is not turned back on when
        // it is cleared.
        rtlAlignment = rtl;
        if (rtl) {
            justify = false;
        }
    }

    public void setText(int resId) {
        setText(getContext().getString(resId));
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setTextColorResource(int resId) {
        setTextColor(ContextCompat.getColor(getContext(), resId));
    }

    public void setTypeface(Typeface typeface) {
        prepareLayout();
        paint.setTypeface(typeface);
        spaceWidth = 0;
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setText(CharSequence text) {
        setText(text, null);
    }

    public FLStaticTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, AppResources.style.FLStaticTextView);
    }

    public FLStaticTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Resources.Theme theme = context.getTheme();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text starts empty so formatText and setText always have a non-null value to work with.
        this.text = "";
        PaintUtil.applyDefaults(paint);
        TypedArray array = theme.obtainStyledAttributes(attrs, AppResources.styleable.FLStaticTextView, defStyleAttr, defStyleRes);
        int indexCount = array.getIndexCount();
        // Defaults when the style sets nothing: 14 px text, no line limits, and a shadow radius of
        // 2 that is used only if a shadow color is set.
        int textSize = 14;
        int textColor = -16777216;
        String fontWeight = null;
        float shadowRadius = 2f;
        int lines = 0;
        int maxLines = 0;
        int minLines = 0;
        int shadowColor = 0;
        float shadowDx = 0;
        float shadowDy = 0;
        // Only attributes present in the styled array are visited; getIndex maps each position to
        // its styleable index.
        for (int n = 0; n < indexCount; n++) {
            int index = array.getIndex(n);
            if (index == AppResources.styleable.FLStaticTextView_android_lines) {
                lines = array.getInt(index, 0);
            } else if (index == AppResources.styleable.FLStaticTextView_android_maxLines) {
                maxLines = array.getInt(index, 0);
            } else if (index == AppResources.styleable.FLStaticTextView_android_minLines) {
                minLines = array.getInt(index, 0);
            } else if (index == AppResources.styleable.FLStaticTextView_android_text) {
                // android:text sets both the text and the content description.
                setContentDescription(this.text = array.getText(index));
            } else if (index == AppResources.styleable.FLStaticTextView_android_textSize) {
                textSize = array.getDimensionPixelSize(index, textSize);
            } else if (index == AppResources.styleable.FLStaticTextView_fontweight) {
                fontWeight = array.getString(AppResources.styleable.FLStaticTextView_fontweight);
            } else if (index == AppResources.styleable.FLStaticTextView_justification) {
                // Only the value "full" turns on justification; any other value leaves it off.
                if ("full".equals(array.getString(AppResources.styleable.FLStaticTextView_justification))) {
                    justify = true;
                }
            } else if (index == AppResources.styleable.FLStaticTextView_android_lineSpacingMultiplier) {
                lineSpacingMultiplier = array.getFloat(index, 1f);
            } else if (index == AppResources.styleable.FLStaticTextView_android_textColor) {
                textColor = array.getInt(index, 0);
            } else if (index == AppResources.styleable.FLStaticTextView_android_shadowColor) {
                shadowColor = array.getInt(index, 0);
            } else if (index == AppResources.styleable.FLStaticTextView_android_shadowDx) {
                shadowDx = array.getFloat(index, 0);
            } else if (index == AppResources.styleable.FLStaticTextView_android_shadowDy) {
                shadowDy = array.getFloat(index, 0);
            } else if (index == AppResources.styleable.FLStaticTextView_android_shadowRadius) {
                shadowRadius = array.getFloat(index, 0);
            } else if (index == AppResources.styleable.FLStaticTextView_textAlignment) {
                // 0 = left, 1 = right, 2 = follow the locale
                int alignment = array.getInt(AppResources.styleable.FLStaticTextView_textAlignment, 0);
                if (alignment == 0) {
                    setRtlAlignment(false);
                } else if (alignment == 1) {
                    setRtlAlignment(true);
                } else if (alignment == 2) {
                    setRtlAlignment(LocaleUtil.isRtl());
                }
            }
        }
        array.recycle();
        // With no fontweight attribute, the weight comes from android:textStyle read raw from the
        // attribute set: "0x1" or "0x3" selects bold, anything else normal.
        if (fontWeight == null) {
            if (attrs != null) {
                String attributeValue = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (attributeValue != null && (attributeValue.equals("0x1") || attributeValue.equals("0x3"))) {
                    fontWeight = "bold";
                } else {
                    fontWeight = "normal";
                }
            } else {
                fontWeight = "normal";
            }
        }
        fixedLines = lines;
        this.maxLines = maxLines;
        this.minLines = minLines;
        this.textSize = textSize;
        // The app typeface lookup is skipped in the layout editor, where the paint keeps its
        // default typeface.
        if (!isInEditMode()) {
            paint.setTypeface(FlipboardManager.getInstance().getTypeface(fontWeight));
        }
        // Set on the paint directly, since getDimensionPixelSize already gives pixels; the default
        // 14 is used as pixels too.
        paint.setTextSize(textSize);
        setTextColor(textColor);
        if (shadowColor != 0) {
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
    }

    /** A run of chars from the normalized text, placed at a position. */
    class Line {
        /**
         * Set when a space follows this entry's word; squeeze adds a gap after each such entry.
         */
        boolean endsWithSpace;
        /**
         * Char range in chars, end exclusive.
         */
        int start;
        int end;
        /**
         * Left offset within the content area, or, when right aligned, the distance of the run's
         * right end from the view's right edge.
         */
        float x;
        /**
         * Baseline within the content area.
         */
        float y;
        float width;

        Line(int start, int end, float x, float y, float width) {
            this.start = start;
            this.end = end;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        void draw(Canvas canvas) {
            // Right-aligned drawing measures the run again on every draw, overwriting width, and
            // places it so its right end sits x from the right edge.
            if (rtlAlignment) {
                // Right aligned: measure the run and place it from the right edge
                width = paint.measureText(new String(chars, start, end - start));
                canvas.drawText(chars, start, end - start, getWidth() - width - x, y, paint);
                return;
            }
            canvas.drawText(chars, start, end - start, x, y, paint);
        }

        String getLineText() {
            return new String(chars, start, end - start);
        }

        @Override
        public String toString() {
            // "#," marks entries that end with a space in debug output.
            return StringFormatter.format("%d-%d,%f,%f,%f,%s%s", start, end, x, y, width, endsWithSpace ? "#," : "", getLineText());
        }
    }

    /** A line that draws a fixed string, such as an ellipsis or a hyphen. */
    class LiteralLine extends Line {
        final String text;

        LiteralLine(String text, float x, float y, float width) {
            // start 0 and end at the literal's length keep the range consistent, but drawing and
            // getLineText use the literal rather than chars.
            super(0, text.length(), x, y, width);
            this.text = text;
        }

        @Override
        void draw(Canvas canvas) {
            canvas.drawText(text, x, y, paint);
        }

        @Override
        String getLineText() {
            return text;
        }

        @Override
        public String toString() {
            return StringFormatter.format("%f,%f,%s", x, y, text);
        }
    }
}
