/*
 * Holds a public static array of six AppResources ids: one drawable, one layout and four strings.
 */
package app.ads2;

import flipboard.core.AppResources;

public class SupportResourceIds {
    public static int[] supportIds = {AppResources.drawable.search_result_fl_icon, AppResources.layout.confirm_email_view, AppResources.string.hs__csat_additonal_feedback_message, AppResources.string.hs__csat_dislike_message, AppResources.string.hs__csat_like_message, AppResources.string.hs__csat_message};
}
