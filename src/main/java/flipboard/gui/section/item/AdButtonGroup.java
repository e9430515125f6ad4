/*
 * setVideoInfo stores the ad and its video, bind rebuilds the buttons and keeps the section and
 * tracking URLs, and every button click goes through onButtonClicked, which reads all of these.
 * Order matters: a click before setVideoInfo does nothing, and a click before bind passes a null
 * section onward. Each bind clears the earlier buttons, so rebinding a recycled view never stacks
 * rows.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.ads2.VideoIntentFactory;
import flipboard.activities.FlipboardActivity;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.service.AdManager;
import flipboard.service.Section;

/**
 * The row of call-to-action buttons over the bottom of a native ad (layout item_ad). A tap on a
 * button plays the ad's video when the button supports video and the ad has one, and otherwise
 * opens the button's click URL and logs the click, as a tap on a hot spot does.
 */
public class AdButtonGroup extends LinearLayout {
    private Section section;
    private List<String> clickTrackingUrls;
    private Ad ad;
    private Ad.VideoInfo videoInfo;

    public AdButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** The ad whose clicks are handled and logged, and its video if it has one. */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }

    /** One button per entry of the button info; a gradient behind them unless it is disabled. */
    public void bind(Section section, Ad.ButtonInfo buttonInfo, List<String> clickTrackingUrls) {
        this.section = section;
        this.clickTrackingUrls = clickTrackingUrls;
        removeAllViews();
        if (buttonInfo.disable_gradient) {
            setBackground(null);
        } else {
            // Dark at the bottom, with alpha 0x99 (153 of 255, about 60% black), fading to
            // transparent at the top behind the white button text.
            setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x99000000, Color.TRANSPARENT}));
        }
        // With no button list, the group keeps the gradient but has no buttons, and the padding
        // below is not applied.
        if (buttonInfo.buttons == null) {
            return;
        }
        // 8 dp in pixels. The row is padded 8 on the sides and bottom and 16 on top; each button
        // is padded 16 sideways and 8 vertically, with 4 dp corners and 4 dp margins on each side.
        int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(space, space * 2, space, space);
        for (final Ad.Button button : buttonInfo.buttons) {
            TextView buttonView = new TextView(getContext());
            buttonView.setText(button.text);
            buttonView.setTextColor(Color.WHITE);
            buttonView.setGravity(Gravity.CENTER);
            buttonView.setPadding(space * 2, space, space * 2, space);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(space / 2f);
            int color;
            // A colour the button cannot parse falls back to black instead of failing the whole
            // bind.
            try {
                color = button.getColor();
            } catch (IllegalArgumentException e) {
                color = Color.BLACK;
            }
            shape.setColor(color);
            buttonView.setBackground(shape);
            buttonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(button);
                }
            });
            // Width 0 with weight 1 splits the row equally, so three buttons each take a third of
            // the width after margins.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(space / 2, 0, space / 2, 0);
            addView(buttonView, params);
        }
    }

    void onButtonClicked(Ad.Button button) {
        if (ad == null) {
            return;
        }
        // A video-capable button plays only when the ad has video info; otherwise the tap falls
        // through to the click URL branch.
        if (button.video_supported && videoInfo != null) {
            AdMetricValues metricValues = ad.metric_values;
            if (metricValues != null) {
                // The tap-to-expand metric is logged even when the video has no URL and nothing
                // plays.
                AdManager.logAdMetricSimple(metricValues.getTap_to_expand(), ad, true, false);
            }
            if (videoInfo.url != null) {
                VideoIntentFactory.startAdVideo(getContext(), videoInfo, section);
            }
        } else if (button.click_url != null) {
            // The cast requires the view's context to be a FlipboardActivity; any other context
            // throws ClassCastException.
            AdManager.handleAdClick((FlipboardActivity) getContext(), section, ad, button.click_url);
            AdManager.logAdClick(clickTrackingUrls, ad);
        }
    }
}
