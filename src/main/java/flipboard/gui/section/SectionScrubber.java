package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import app.ads2.UiHelper;

import flipboard.core.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;

/**
 * A multi-purpose scrubber, which contains a SeekBar and two optional TextViews.
 */
public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {

	/**
	 * SeekBar resolution: progress runs 0..10000 whatever the page count, so thumb movement stays
	 * smooth when there are few pages.
	 */
	private static final int SCRUBBER_GRANULARITY = 10000;

	public interface ScrubberListener {
		void onPositionChanged(int position);
		void onScrubbingStopped();
	}

	/**
	 * The text view on the left side of the scrubber. May be hidden (GONE.)
	 */
	private FLStaticTextView leftLabel;

	/**
	 * The text view on the right side of the scrubber. May be hidden (GONE.)
	 */
	private FLStaticTextView rightLabel;

	/**
	 * The seekbar for the scrubber.
	 */
	private SeekBar scrubber;

	/**
	 * The number of pages in the scrubber.
	 */
	private int pageCount = 5;

	/**
	 * The current position in the scrubber.
	 */
	private int position;

	/**
	 * The spinner which is shown when the scrubber is loading items.
	 */
	private FLBusyView spinner;

	/**
	 * The object which is notified when the scrubber changes position or stops scrubbing.
	 */
	private ScrubberListener listener;

	/**
	 * The height specified by the children.
	 */
	private int childHeight;

	public SectionScrubber(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private int getMaxChildHeight() {
		int max = 0;
		for (int index = this.getChildCount() - 1; index >= 0; index--) {
			max = Math.max(this.getChildAt(index).getMeasuredHeight(), max);
		}
		return max;
	}

	/**
	 * Compute the vertical bounds of a child, centered within the height of the tallest child
	 * and aligned to the bottom of this viewgroup.
	 *
	 * @param child      The child view to layout.
	 * @param maxHeight  The maximum height for all views.
	 * @param myBottom   The bottom boundary for this viewgroup.
	 * @return  The top and bottom coordinates for the child view.
	 */
	private int[] computeChildBounds(View child, int maxHeight, int myBottom) {
		int[] result = new int[2];
		int heightDelta = maxHeight - child.getMeasuredHeight();
		// Centers the child within the tallest child's height, measured up from the bottom edge.
		// For a tallest child of 40 and a child of 20 with myBottom 50, the bounds are 30..40.
		int childBottom = myBottom - (heightDelta / 2);
		result[0] = childBottom - child.getMeasuredHeight();
		result[1] = childBottom;
		return result;
	}

	private void initViews() {
		View.inflate(getContext(), R.layout.section_scrubber, this);
		leftLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_left_label);
		rightLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_right_label);
		scrubber = (SeekBar) findViewById(R.id.section_scrubber);
		scrubber.setOnSeekBarChangeListener(this);
		scrubber.setMax(SCRUBBER_GRANULARITY);
		spinner = (FLBusyView) findViewById(R.id.section_scrubber_spinner);
	}

	/**
	 * Draw the scrubber for a particular column position.
	 * @param canvas  The canvas to render to.
	 * @param position  The column position.
	 */
	public void drawForPage(Canvas canvas, int position) {
		UiHelper.checkUiThread("SectionScrubber:drawForPage");
		// Labels are drawn by hand at their laid-out offsets, because draw() on a child paints in
		// its own coordinates.
		if (leftLabel.getVisibility() != View.GONE) {
			canvas.save();
			canvas.translate(leftLabel.getLeft(), leftLabel.getTop());
			leftLabel.draw(canvas);
			canvas.restore();
		}

		if (rightLabel.getVisibility() != View.GONE) {
			canvas.save();
			canvas.translate(rightLabel.getLeft(), rightLabel.getTop());
			rightLabel.draw(canvas);
			canvas.restore();
		}

		// Temporarily moves the thumb to the requested page so the bar can be drawn as it would
		// look there, then puts the real position back. Restore it before returning, or the live
		// scrubber would be left on the drawn page.
		int oldPosition = this.position;
		setPosition(position);
		canvas.save();
		canvas.translate(scrubber.getLeft(), scrubber.getTop());
		scrubber.draw(canvas);
		setPosition(oldPosition);
		canvas.restore();
	}

	public int getMeasuredChildHeight() {
		return childHeight;
	}

	@Override
	public boolean isOpaque() {
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int myHeight = b - t;
		int childTop;
		int childLeft;
		int maxHeight = getMaxChildHeight();

		// Figure out how much space we have for the padding between the items.
		int spaceForPadding = (r - l) - spinner.getMeasuredWidth() * 2
				- (leftLabel.getMeasuredWidth() + scrubber.getMeasuredWidth() + rightLabel.getMeasuredWidth()
				+ getResources().getDimensionPixelSize(R.dimen.item_space) * 2);
		// One spinner width is reserved on the left as a bookend so the row stays centered; only
		// the right-hand spinner is laid out.
		childLeft = spinner.getMeasuredWidth() + spaceForPadding / 2;

		if (leftLabel.getVisibility() != View.GONE) {
			int[] bounds = computeChildBounds(leftLabel, maxHeight, myHeight);
			childTop = bounds[0];
			leftLabel.layout(childLeft, childTop, childLeft + leftLabel.getMeasuredWidth(), bounds[1]);
		}

		// The left label's width and gap are still added when it is GONE. This relies on onMeasure
		// skipping the label, so its measured width stays at its last value or 0.
		childLeft += leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);
		int[] bounds = computeChildBounds(scrubber, maxHeight, myHeight);
		childTop = bounds[0];
		scrubber.layout(childLeft, childTop, childLeft + scrubber.getMeasuredWidth(), bounds[1]);

		childLeft += scrubber.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);

		if (rightLabel.getVisibility() != View.GONE) {
			bounds = computeChildBounds(rightLabel, maxHeight, myHeight);
			childTop = bounds[0];
			rightLabel.layout(childLeft, childTop, childLeft + rightLabel.getMeasuredWidth(), bounds[1]);
		}

		childLeft += rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space_mini);
		bounds = computeChildBounds(spinner, maxHeight, myHeight);
		childTop = bounds[0];
		spinner.layout(childLeft, childTop, childLeft + spinner.getMeasuredWidth(), bounds[1]);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure ourselves
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Reset so the value is rebuilt from the current children on every measure pass.
		childHeight = 0;

		int anySpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		// Text fields can be hidden, if they're hidden then just skip them.
		if (leftLabel.getVisibility() != GONE) {
			// The right label is measured only when the left one is visible, so the two are
			// expected to be shown or hidden together.
			leftLabel.measure(anySpec, anySpec);
			rightLabel.measure(anySpec, anySpec);
		}

		spinner.measure(anySpec, anySpec);

		// We want the spinner to appear as a bookend on the right and left side, so focus on the right side for measuring.
		int remainingSpace = desiredWidth - (spinner.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space) * 2);
		childHeight = Math.max(spinner.getMeasuredHeight(), rightLabel.getMeasuredHeight());

		// Current remaining space is the space left after the spinner (padding) with one more bookend spinner.
		remainingSpace -= getResources().getDimensionPixelSize(R.dimen.item_space) * 2 + spinner.getMeasuredWidth();

		// Subtract the labels and the spacing before the spinner.
		remainingSpace -= (leftLabel.getMeasuredWidth() + rightLabel.getMeasuredWidth()
				+ getResources().getDimensionPixelSize(R.dimen.item_space_mini));

		// The layout height is used directly as an exact spec, so it must be a pixel value and not
		// MATCH_PARENT or WRAP_CONTENT.
		int scrubberHeight = scrubber.getLayoutParams().height;
		childHeight = Math.max(childHeight, scrubberHeight);

		int dotSize = ResourcesCompat.getDrawable(getResources(), R.drawable.scrub_graydot_single, null).getMinimumWidth();
		// Width wanted for one dot per page, for example 5 pages × 12px = 60px, clamped to the
		// remaining space below.
		int desiredDotSpecWidth = pageCount * dotSize;

		// Give the scrubber enough width for its dots, limited to the remaining space.
		scrubber.measure(MeasureSpec.makeMeasureSpec(Math.min(desiredDotSpecWidth, remainingSpace), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(scrubberHeight, MeasureSpec.EXACTLY));

		// Height comes from the tallest measured child. childHeight is only reported through
		// getMeasuredChildHeight.
		this.setMeasuredDimension(desiredWidth, getMaxChildHeight());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser) {
			return;
		}
		// Maps seek progress 0..10000 back to a page index. With 5 pages, progress 6000 gives
		// round(4 / 10000 * 6000) = round(2.4) = 2. Only user drags are handled here, so
		// setPosition calling setProgress does not echo back to the listener.
		int newPosition = (int) Math.round(1.0 * (pageCount - 1) / SCRUBBER_GRANULARITY * progress);
		ScrubberListener listener = this.listener;
		if (listener != null) {
			// Small drags that round to the same page are dropped, so the listener hears each page
			// change once. Without a listener, position is not updated here at all.
			if (newPosition != position) {
				position = newPosition;
				listener.onPositionChanged(newPosition);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		ScrubberListener listener = this.listener;
		if (listener != null) {
			listener.onScrubbingStopped();
		}
	}

	public void setLeftLabelClick(OnClickListener onClickListener) {
		leftLabel.setOnClickListener(onClickListener);
	}

	public void setLoading(boolean loading) {
		UiHelper.checkUiThread("SectionScrubber:setLoading");
		if (loading) {
			spinner.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the spinner's space, so the layout does not shift
			// when loading toggles.
			spinner.setVisibility(View.INVISIBLE);
		}
	}

	public void setNumberOfPages(int numberOfPages) {
		UiHelper.checkUiThread("SectionScrubber:setNumberOfPages");
		// Layout is re-requested because the scrubber's width depends on pageCount. The position
		// is reapplied so the thumb's progress matches the new scale.
		if (numberOfPages != pageCount) {
			pageCount = numberOfPages;
			scrubber.requestLayout();
			setPosition(position);
		}
	}

	/**
	 * Set the position of the scrubber.
	 * @param position  The position of the item being shown.
	 */
	public void setPosition(int position) {
		UiHelper.checkUiThread("SectionScrubber:setPosition");
		// With a single page the denominator is zero, and the float division gives NaN or infinity
		// instead of throwing. Example: position 2 of 5 pages gives 2 / 4.0 * 10000 = 5000.
		float denominator = (pageCount - 1) * 1.0f;
		float progress = (position / denominator) * scrubber.getMax();
		scrubber.setProgress(Math.round(progress));
		this.position = position;
	}

	public void setRightLabelClick(OnClickListener onClickListener) {
		rightLabel.setOnClickListener(onClickListener);
	}

	public void setScrubberListener(ScrubberListener listener) {
		this.listener = listener;
	}
}
