/*
 * Turns feed items, sections and commentaries into display strings for attribution lines, bylines,
 * subtitles, titles, follower counts and the terms notice, plus small helpers for avatars and
 * blurred bitmaps. buildSectionAttribution is the main entry point: it uses the item's author
 * section link when there is one and otherwise falls back to buildAttributionText. Both join
 * source, date and author in that order with the same two-part attribution format. getSourceName
 * and getSourceHost supply the source label that getAuthorLabel, getImageAttributionText and the
 * attribution builders share. blurBitmap hands off to blurBitmapRenderScript, which shrinks the
 * bitmap through scaleBitmap when the radius is above what the blur intrinsic accepts.
 */
package flipboard.gui.section;

import app.ads2.AutoSizeText;
import app.ads2.Navigation;
import app.ads2.TypefaceSpan;
import app.feed.text.UiUtils;
import app.math.CommonUtils;
import app.math.StringFormatter;
import app.math.UrlUtils;

import androidx.core.text.HtmlCompat;

import avatar.ImageRequestBuilder;
import app.drawable.ColorPicker;
import app.time.DateFormatter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import flipboard.model.Contributor;
import flipboard.core.AppResources;
import flipboard.gui.FLMediaView;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.ItemFromServer;
import flipboard.model.Metric;
import flipboard.service.ConfigHolder;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.Objects;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds attribution, byline and related text for feed items.
 */
public class FeedItemAttribution {

	// Logarithm suffix, starting from x1000 (10^3)
	private final static char[] magnitudeSuffixes = new char[]{'k', 'M', 'G', 'T', 'P', 'E'};

	/**
	 * Use the medium font for the first few characters of text, used for 'source' or 'attribution'.
	 *
	 * @param leadingCharactersToStylize position for the end of the text.
	 * @return A copy of textToStylize as a spannable, with the given characters styled.
	 */
	private static SpannableString styleLeadingText(CharSequence textToStylize, int leadingCharactersToStylize) {
		SpannableString span = new SpannableString(textToStylize);
		// When the text is shorter than the requested prefix, no span is set and the copy comes
		// back unstyled; a prefix of 0 styles nothing.
		if (textToStylize.length() >= leadingCharactersToStylize) {
			FlipboardManager flipboardManager = FlipboardManager.getInstance();
			Typeface boldFont = flipboardManager.getFontMedium();
			span.setSpan(new TypefaceSpan(boldFont), 0, leadingCharactersToStylize, 0);
		}
		return span;
	}

	/**
	 * Format a list of names for use in a 'By X, Y..' byline for a magazine.
	 *
	 * @param names         The list of names to format, in descending order of importance.
	 * @return A single byline string. Null if the list is ultimately empty.
	 */
	public static String buildBylineText(List<String> names, int maxDisplayed) {
		Context context = FlipboardManager.getInstance().getContext();
		// maxDisplayed caps how many names appear; a cap of zero or less, or an empty list,
		// returns null.
		int numDisplayed = Math.min(maxDisplayed, names.size());
		if (numDisplayed < 1) {
			return null;
		}
		// With a single slot only the first name is shown through the plain byline, even when the
		// list is longer, and no count of others is added.
		if (numDisplayed == 1) {
			return StringFormatter.format(context.getString(AppResources.string.toc_magazine_byline), names.get(0));
		}
		StringBuilder builder = new StringBuilder();
		// Names before this index are comma-joined, and the name at this index is either joined
		// separately or appended as the last listed name; for [A, B, C] with a cap of 3 the
		// builder holds "A, B" and C fills the second slot.
		int firstEllipsisPosition = numDisplayed - 1;
		for (int nameIndex = 0; nameIndex < firstEllipsisPosition; nameIndex++) {
			builder.append(names.get(nameIndex));
			if (nameIndex + 1 < firstEllipsisPosition) {
				builder.append(", ");
			}
		}
		// Every name fits, so the last displayed name goes into its own slot of the format, e.g.
		// [A, B] with a cap of 3 fills it with "A" and "B".
		if (names.size() <= maxDisplayed) {
			return StringFormatter.format(context.getString(AppResources.string
				.section_cover_by_xx_and_x_format), builder.toString(), names.get(firstEllipsisPosition));
		}

		// Create a string listing the names that are displayed, IE "A, B".
		builder.append(", ").append(names.get(firstEllipsisPosition));

		// Generate something like "A, B, and 2 others".
		int othersCount = names.size() - maxDisplayed;
		// For [A, B, C, D] with a cap of 3 the listed part is "A, B, C" and othersCount is 1,
		// which picks the singular format; 2 or more picks the plural one.
		int formatId = othersCount == 1
			? AppResources.string.section_cover_by_x_and_n_other_person_format
			: AppResources.string.section_cover_by_xx_and_n_others_format;
		return StringFormatter.format(context.getString(formatId), builder.toString(), othersCount);
	}

	private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, int blurRadius) {
		// Grab data off of the bitmap, scaling down to speed up processing.
		float blurScale = 25f / blurRadius;
		// Scaling by 25 / blurRadius lets the later blur at radius 25 cover about the same share
		// of the image as the requested radius would at full size; for radius 50 a 400x200 bitmap
		// becomes 200x100.
		int scaledWidth = (int) (width * blurScale);
		int scaledHeight = (int) (height * blurScale);
		// A very large radius can shrink a side below one pixel, so null is returned instead of
		// creating an empty bitmap.
		if (scaledWidth < 1 || scaledHeight < 1) {
			return null;
		}

		try {
			return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static Bitmap blurBitmap(Context context, Bitmap bitmap, int blurRadius) {
		// Empty bitmaps are rejected first; radii above 25 take the downscale path because the
		// blur intrinsic accepts at most 25.
		if (bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
			return null;
		}
		return blurBitmapRenderScript(context, bitmap, blurRadius, blurRadius > 25);
	}

	public static FeedItem findFirstImageItem(List<FeedItem> items, int maxItemsToSearch) {
		if (items == null || items.isEmpty()) {
			return null;
		}

		int searchedItems = 0;
		for (FeedItem feedItem : items) {
			// At most maxItemsToSearch items are checked, so a limit of 0 or less returns null
			// without looking; the first item with an available image wins.
			if (searchedItems >= maxItemsToSearch) {
				return null;
			}
			if (feedItem.getAvailableImage() != null) {
				return feedItem;
			}
			searchedItems++;
		}
		return null;
	}

	public static Drawable createAvatarDrawable(Context context, String name, int size) {
		if (TextUtils.isEmpty(name)) {
			return UiUtils.getDrawableRes(context, AppResources.drawable.avatar_default);
		} else {
			// The color is picked from the name's hash code, and the drawable shows the uppercased
			// first character with a corner radius of half the size.
			int color = ColorPicker.colorFor(name.hashCode());
			return ImageRequestBuilder.create().config().width(size).height(size).font(FlipboardManager.getInstance().getFontMedium()).build().roundRect(String.valueOf(Character
				.toUpperCase(name.charAt(0))), color, size / 2);
		}
	}

	public static String getAuthorLabel(FeedItem feedItem) {
		String label = null;
		// Status items skip the author section link and source name and go straight to the author
		// display name; other items fall back to it only when neither a link title nor a source
		// name exists.
		if (!feedItem.isStatus()) {
			// Prefer the author section title, then the source name
			FeedSectionLink link = feedItem.getAuthorSectionLink();
			label = link != null ? link.title : null;
			if (label == null) {
				label = getSourceName(feedItem);
			}
		}
		if (label == null) {
			label = feedItem.getAuthorDisplayName();
		}
		return label;
	}

	public static List<Contributor> getContributorAuthors(Section section, FeedItem feedItem) {
		List<Contributor> contributors = new ArrayList<>();
		// Commentary contributors are gathered only when the item does not hide them and the
		// section and its commentaries exist; each must be of type "contributor" with a non-blank
		// name.
		if (!feedItem.getHideContributors() && section != null && section.getCommentaries() != null) {
			for (Commentary commentary : section.getCommentaries()) {
				String displayName = commentary.authorDisplayName;
				Image authorImage = commentary.authorImage;
				if ("contributor".equals(commentary.type)) {
					if (!CommonUtils.isBlank(displayName)) {
						Contributor contributor = new Contributor(displayName, authorImage);

						// put the logged in user at the head of the list
						if (FlipboardManager.getInstance().getUser().uid.equals(commentary.userid)) {
							contributors.add(0, contributor);
						} else {
							contributors.add(contributor);
						}
					}
				}
			}
		}

		// Put the primary author up front.
		String authorName = feedItem.getPrimaryItem().getAuthorDisplayName();
		Image authorImage = feedItem.getPrimaryItem().getAuthorImage();
		// The primary author is inserted at index 0 after the loop, so it precedes the current
		// user, giving an order such as [author, you, other contributors].
		if (!CommonUtils.isBlank(authorName)) {
			contributors.add(0, new Contributor(authorName, authorImage));
		}
		return contributors;
	}

	public static String getFollowerHeaderText(Context context, Metric numberOfFollowers) {
		// Only an exact raw count of 1 uses the singular string; every other count, including 0,
		// is formatted with the metric's display value.
		if (numberOfFollowers.getRaw() == 1) {
			return context.getString(AppResources.string.follower_header_view_placeholder_singular);
		}

		return StringFormatter.format(context.getString(AppResources.string.follower_header_view_placeholder_format), numberOfFollowers.getValue());
	}


	public static CharSequence buildTermsText(Resources resources, final String title) {
		// The terms pattern receives the terms URL, then the privacy URL, and the result is parsed
		// as HTML so its anchors become URLSpans.
		final String termsURL = ConfigHolder.getConfigSetting().getTermsOfUseURLString();
		final String privacyURL = ConfigHolder.getConfigSetting().getPrivacyPolicyURLString();
		String patternTerms = resources.getString(AppResources.string.first_launch_category_picker_terms_format);
		CharSequence html = HtmlCompat.fromHtml(StringFormatter.format(patternTerms, termsURL, privacyURL), 0);

		// replace URL spans with in-app clickable spans
		SpannableStringBuilder spannable = new SpannableStringBuilder(html);
		// The spans are fetched into an array before the loop, so replacing them does not disturb
		// the iteration.
		URLSpan[] spans = spannable.getSpans(0, html.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			// Keeping the original range and flags puts the clickable span exactly where the link
			// was.
			int flags = spannable.getSpanFlags(span);
			final String linkText = spannable.subSequence(start, end).toString();
			final String linkUrl = span.getURL();
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Context context = widget.getContext();
					// A tap opens the URL inside the app with the link's visible text and the
					// caller's title, rather than through the URLSpan's default handling.
					Navigation.openUrlFragment(context, linkText, linkUrl, title);
				}
			};
			spannable.setSpan(clickSpan, start, end, flags);
			// Removing the URLSpan leaves only the in-app handler on that range.
			spannable.removeSpan(span);
		}
		return spannable;
	}

	/* Given an input number, will return a textual description of that number:
	 *     Less than 1000: (n)
	 *     Less than 100000: x,xxx
	 *     Greater than 100000: xxx.xk etc.
	 */
	/** The follower count as getFollowerCountText words it ("1 follower", "1.2k followers"). */
	public static String getHumanReadableFollowersCountString(Context context, int number) {
		// The int is widened to long; the result is the same as calling getFollowerCountText
		// directly.
		return getFollowerCountText(context, number);
	}

	public static String getFollowerCountText(Context context, long number) {
		// A count of 1 takes the singular string; any other count fills the placeholder format
		// with formatCompactCount's text, e.g. "2,500" for 2500 in an English locale.
		if (number == 1) {
			return context.getString(AppResources.string.follower_header_view_placeholder_singular);
		} else {
			return context.getString(AppResources.string.follower_header_view_placeholder_format, formatCompactCount(number));
		}
	}

	public static String formatCompactCount(long count) {
		// Output the actual number if it is less than 100,000 (add comma seperators).
		double absValue = (double) Math.abs(count);
		if (absValue < 1000) {
			return Long.toString(count);
		} else if (absValue < 100000) {
			// From 1,000 to 99,999 the exact number is printed with locale grouping, e.g. 45678
			// becomes "45,678" in an English locale.
			return String.format(Locale.getDefault(), "%,d", count);
		}

		NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
		// Values are rounded half-even to at most one decimal, with no trailing ".0" since the
		// minimum is zero digits.
		format.setRoundingMode(RoundingMode.HALF_EVEN);
		format.setMinimumFractionDigits(0);
		format.setMaximumFractionDigits(1);
		// The index is the base-1000 logarithm truncated, at least 1 here because the value is
		// 100,000 or more. For 123456 the log is about 1.69, so the index is 1, the value 123.456
		// and the output "123.5k"; 2,500,000 gives index 2 and "2.5M".
		int suffixIndex = Math.min(magnitudeSuffixes.length, (int) (Math.log(absValue) / Math.log(1000)));
		double value = count / Math.pow(1000, suffixIndex);
		return StringFormatter.format("%s%s", format.format(value), magnitudeSuffixes[suffixIndex - 1]);
	}

	public static String getImageAttributionText(FeedItem feedItem) {
		// Use the item's imageAttribution or use the source's display name.
		String source = feedItem.getImageAttribution() != null ? feedItem.getImageAttribution() : getSourceName(feedItem);
		// Only a non-blank source is wrapped in the photo attribution format; null or blank values
		// are returned as they are.
		if (!CommonUtils.isBlank(source)) {
			String format = FlipboardManager.getInstance().getResources().getString(AppResources.string.section_cover_photo_attribution_format);
			source = StringFormatter.format(format, source);
		}
		return source;
	}

	private static CharSequence buildAttributionText(Context context, FeedItem item, boolean appendDate, boolean appendAuthor) {
		String sourceName = getSourceName(item);
		String authorName = item.getAuthorDisplayName();
		boolean hasSourceName = sourceName != null;
		boolean hasAuthorName = authorName != null;
		// Storyboard items return early: with an author they get the byline, plus the date when
		// requested and not hidden; without one the source name is joined with the date regardless
		// of appendDate.
		if (item.isStoryboardSection()) {
			String storyAttribution;
			if (!TextUtils.isEmpty(authorName)) {
				// For stories, show a byline with the author name.
				storyAttribution = StringFormatter.format(context.getString(AppResources.string.toc_magazine_byline), authorName);
				if (appendDate && !item.hideTimelineDate()) {
					String resultStoryboardText = StringFormatter.format(context.getString(AppResources.string
						.publisher_author_attribution_format), storyAttribution, DateFormatter.formatDate(item.getDateCreated(),
						context));
					return resultStoryboardText;
				} else {
					return storyAttribution;
				}
			} else {
				storyAttribution = StringFormatter.format(context.getString(AppResources.string.publisher_author_attribution_format),
					sourceName, DateFormatter.formatDate(item.getDateCreated(), context));
				return storyAttribution;
			}
		}

		// An author whose name matches the source, ignoring case, is dropped so the same name is
		// not shown twice.
		if (hasSourceName && hasAuthorName && authorName.equalsIgnoreCase(sourceName)) {
			hasAuthorName = false;
		}

		String finalString = null;
		// YouTube attributions name the author on YouTube, taking the primary item's author when
		// the service is "youtube"; a missing author becomes empty and trim strips the surrounding
		// whitespace that may leave.
		if (item.isAttributionYouTube()) {
			ItemFromServer itemFromServer = item.getPrimaryItem();
			String youtube = context.getString(AppResources.string.youtube);
			// For YouTube items, use the primary item's author name
			String primaryAuthor = Objects.equals(item.getService(), "youtube")
				? itemFromServer.getAuthorDisplayName()
				: item.getAuthorDisplayName();
			if (primaryAuthor == null) {
				primaryAuthor = "";
			}
			finalString = context.getString(AppResources.string.on_service, primaryAuthor, youtube).trim();
		} else if (hasSourceName) {
			finalString = sourceName;
		}

		String result = finalString;
		// The date is joined after the source text, or stands alone when there is no source text.
		if (appendDate && !item.hideTimelineDate()) {
			if (!TextUtils.isEmpty(result)) {
				String sourceAttributionFormat = context.getString(AppResources.string.publisher_author_attribution_format);
				String dateCreated = DateFormatter.formatDate(item.getDateCreated(), context);
				result = StringFormatter.format(sourceAttributionFormat, result, dateCreated);
			} else {
				result = DateFormatter.formatDate(item.getDateCreated(), context);
			}
		}

		// The author, when kept and requested, is joined last, so the order is source, date,
		// author.
		if (hasAuthorName && appendAuthor) {
			if (!TextUtils.isEmpty(result)) {
				String format = context.getString(AppResources.string.publisher_author_attribution_format);
				result = StringFormatter.format(format, result, authorName);
			} else {
				result = authorName;
			}
		}
		// The leading sourceName.length() characters get the medium font through styleLeadingText.
		if (hasSourceName) {
			SpannableString spanResult = styleLeadingText(result, sourceName.length());
			String price = item.getItemPrice();
			// A price, when present, is placed before the styled text through the same two-part
			// format; without one the styled span is returned directly.
			if (!TextUtils.isEmpty(price)) {
				result = StringFormatter.format(
					context.getString(AppResources.string.publisher_author_attribution_format),
					price,
					spanResult
				);
			} else {
				return spanResult;
			}
		}
		return result;
	}

	public static CharSequence buildSectionAttribution(Context context, Section section, FeedItem item, int authorLinkLimit, boolean appendDate,
	                                                   boolean appendAuthor, boolean attributeAsLink) {
		// A null item yields null rather than an empty string.
		if (item == null) {
			return null;
		}

		CharSequence text;

		FeedSectionLink link = item.getAuthorSectionLink();
		if (link != null) {
			String authorUrl = null;
			// A link title containing the CDN host marker is not used as visible text.
			if (link.title != null && !link.title.contains("cdn.media.example")) {
				authorUrl = link.title;
			}
			String authorDisplayName = item.getAuthorDisplayName();
			boolean hasAuthorUrl = !TextUtils.isEmpty(authorUrl);
			boolean hasAuthorDisplayName = !TextUtils.isEmpty(authorDisplayName);
			boolean appendAuthorName = hasAuthorDisplayName;

			// When the section being shown is the author's own section, the title is left out and
			// linking is skipped.
			boolean absoluteUrl = section != null && section.isSameSection(link);
			if (hasAuthorUrl && !absoluteUrl) {
				text = authorUrl;
				// If the title equals the author display name, the name is not appended a second
				// time.
				if (hasAuthorDisplayName && authorUrl.equals(authorDisplayName)) {
					appendAuthorName = false;
				}
			} else {
				text = null;
			}

			// Same ordering as buildAttributionText: title, then date, then author, each joined
			// with the two-part attribution format.
			if (appendDate && !item.hideTimelineDate()) {
				String dateString = DateFormatter.formatDate(item.getDateCreated(), context);
				if (TextUtils.isEmpty(text)) {
					text = dateString;
				} else {
					text = StringFormatter.format(context.getString(AppResources.string.publisher_author_attribution_format), text, dateString);
				}
			}

			if (appendAuthorName && appendAuthor) {
				if (!TextUtils.isEmpty(text)) {
					text = StringFormatter.format(context.getString(AppResources.string.publisher_author_attribution_format), text, authorDisplayName);
				} else {
					text = authorDisplayName;
				}
			}

			if (attributeAsLink && !TextUtils.isEmpty(text) && !absoluteUrl) {
				// The leading title characters get the medium font; with no usable title the
				// prefix length is 0 and nothing is styled.
				SpannableString spannableString = styleLeadingText(text, hasAuthorUrl ? authorUrl.length() : 0);

				List<FeedSectionLink> sectionLinks = new ArrayList<>();
				// Only author section links that have a remote id are offered to linkify.
				for (FeedSectionLink sectionLink : item.getSectionLinks()) {
					if (sectionLink.isAuthor() && sectionLink.remoteid != null) {
						sectionLinks.add(sectionLink);
					}
				}
				text = AutoSizeText.linkify(spannableString, sectionLinks, section, item.getFlintAd(),
					"sectionLink", authorLinkLimit, false, FlipboardManager.getInstance().getSectionLinkConfig());
			}
		} else {
			// Items without an author section link use the source-based attribution instead.
			text = buildAttributionText(context, item, appendDate, appendAuthor);
		}

		return text;
	}

	/**
	 * The item's attribution as {@link #buildSectionAttribution} builds it (author links unlimited),
	 * drawn in textColor; null when there is none.
	 */
	public static CharSequence getAttributionText(Context context, Section section, FeedItem item, int textColor, boolean appendDate,
	                                              boolean appendAuthor, boolean attributeAsLink) {
		CharSequence text = buildSectionAttribution(context, section, item, Integer.MAX_VALUE, appendDate, appendAuthor, attributeAsLink);
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		SpannableStringBuilder colored = new SpannableStringBuilder(text);
		// INCLUSIVE_EXCLUSIVE means text inserted at the start takes the color while text appended
		// at the end does not.
		colored.setSpan(new android.text.style.ForegroundColorSpan(textColor), 0, colored.length(), android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return colored;
	}

	/**
	 * Returns the source of the feed item. Returns the host display name of the feed item (if it exists), otherwise the host of the source URL otherwise will
	 * return null
	 */
	public static String getSourceName(FeedItem item) {
		// A host display name containing the CDN host marker is ignored in favor of the URL host.
		if (item.getHostDisplayName() != null && !item.getHostDisplayName().contains("cdn.media.example")) {
			return item.getHostDisplayName();
		}
		// getSourceHost returns null when the item hides its source URL or the host is filtered,
		// so this method can return null too.
		String host = getSourceHost(item);
		if (host != null) {
			return host;
		}
		return null;
	}

	public static String getAuthorAndSource(Section section, FeedItem item) {
		String author = item.getAuthorDisplayName();
		// Sections that hide sources show only the author, which may be null.
		boolean absoluteUrl = section.shouldHideSource();
		if (absoluteUrl) {
			return author;
		} else {
			String publisher = getSourceHost(item);
			if (TextUtils.isEmpty(author)) {
				return publisher;
			}
			// The publisher is prefixed only when the author text does not already contain it,
			// e.g. "example.com / Jane Doe"; an author of "Jane Doe, example.com" stays as is.
			if (!TextUtils.isEmpty(publisher) && !author.contains(publisher)) {
				return publisher + " / " + author;
			}
			return author;
		}
	}

	/** Gets a subtitle that can be used for a feed item. */
	public static String getSubtitle(FeedItem feedItem) {
		String subtitle = feedItem.getStrippedExcerptText();
		String author = feedItem.getAuthorDisplayName();
		String source = getAuthorLabel(feedItem);
		// Either name containing the other, e.g. author "Jane" with label "Jane Doe", drops the
		// author.
		if (source != null && author != null && (source.contains(author) || author.contains(source))) {
			// Drop the author when either name contains the other
			author = null;
		}

		if (author != null) {
			if (subtitle != null) {
				// The author leads the excerpt, separated by a bullet as in "Jane • excerpt"; with
				// neither part the result is null.
				subtitle = author + " \u2022 " + subtitle;
			} else {
				subtitle = author;
			}
		}
		return subtitle;
	}

	/** Returns the source host of the feed item (uses the source URL to extract the host), otherwise will return null */
	private static String getSourceHost(FeedItem item) {
		String sourceName = null;
		// Items that hide their source URL have no host.
		if (item.getHideSourceUrl()) {
			return null;
		}
		sourceName = UrlUtils.extractHost(item.getSourceURL());
		if (sourceName != null) {
			if (sourceName.startsWith("www.")) {
				sourceName = sourceName.substring(4);
			} else if (sourceName.startsWith("api.")) {
				sourceName = sourceName.substring(4);
			} else if (sourceName.startsWith("m.")) {
				sourceName = sourceName.substring(2);
			} else if (sourceName.startsWith("image.")) {
				sourceName = sourceName.substring(6);
			}
			// Hosts containing the CDN or links markers count as having no source.
			if (sourceName.contains("cdn.media.example") || sourceName.contains("links.example")) {
				sourceName = null;
			}
		}
		return sourceName;
	}

	public static String getTitle(FeedItem item) {
		return getTitleOrFallback(item, null);
	}

	public static String getTitleOrFallback(FeedItem item, String fallback) {
		// Section covers never get a derived title; only the fallback is returned.
		if (item.isSectionCover()) {
			return fallback;
		}

		// Candidates are tried in order: title, primary item plain text, stripped excerpt, first
		// URL, then the fallback; blank strings are skipped.
		if (!CommonUtils.isBlank(item.getTitle())) {
			return item.getTitle();
		}
		String itemText = item.getPrimaryItem().getPlainText();
		if (!CommonUtils.isBlank(itemText)) {
			return itemText;
		}
		if (!CommonUtils.isBlank(item.getStrippedExcerptText())) {
			return item.getStrippedExcerptText();
		}
		if (item.getUrls() != null && !item.getUrls().isEmpty()) {
			return item.getUrls().get(0);
		}
		return fallback;
	}

	public static void loadAvatarInto(Context context, String authorName, String imageUrl, FLMediaView mediaView,
	                                  int size, int w, int h) {
		Drawable avatarDrawable = createAvatarDrawable(context, authorName, size);
		// The generated avatar shows at once when there is no URL, and otherwise serves as the
		// placeholder while the image loads resized to w by h.
		if (TextUtils.isEmpty(imageUrl)) {
			mediaView.setDrawable(avatarDrawable);
		} else {
			ImageLoader.with(context).load(imageUrl).placeholder(avatarDrawable).resize(w, h).into(mediaView);
		}
	}

	public static String getImageUrlOrIcon(Image image, String service) {
		String imageUrl = image != null ? image.getImage() : null;
		// Without an image URL, services other than "flipboard" fall back to their configured
		// opaque icon; a null image with no service returns null.
		if (imageUrl == null && service != null && !service.equals("flipboard")) {
			imageUrl = FlipboardManager.getInstance().getConfigService(service).icon64OpaqueURL;
		}
		return imageUrl;
	}

	/**
	 * Blurs a bitmap in place. When scaleDown is set, the bitmap is first scaled down so that a radius of 25 (the
	 * RenderScript maximum) can be used; returns null if the scaled bitmap cannot be created.
	 */
	private static Bitmap blurBitmapRenderScript(Context context, Bitmap input, int radius, boolean scaleDown) {
		// For radius 50 the bitmap is halved in each dimension and blurred at 25; the scaled copy,
		// not the caller's bitmap, is then returned.
		if (scaleDown) {
			input = scaleBitmap(input, input.getWidth(), input.getHeight(), radius);
			if (input == null) {
				return null;
			}
			radius = 25;
		}

		RenderScript rs = RenderScript.create(context);

		Allocation inputAllocation = Allocation.createFromBitmap(rs, input, Allocation.MipmapControl
			.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		Allocation outputAllocation = Allocation.createTyped(rs, inputAllocation.getType());
		ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		// The blur intrinsic accepts radii above 0 and up to 25; blurBitmap sends larger radii
		// through the scaling path first.
		script.setRadius(radius);
		script.setInput(inputAllocation);
		script.forEach(outputAllocation);
		// The blurred pixels overwrite the input bitmap, so without scaling the caller's own
		// bitmap is changed and returned.
		outputAllocation.copyTo(input);

		// The RenderScript context, allocations and script are released once the pixels are copied
		// back.
		rs.destroy();
		inputAllocation.destroy();
		outputAllocation.destroy();
		script.destroy();
		return input;
	}

	public static void setTermsText(TextView termsTextView, final String title) {
		// The spans receive taps only if the TextView has a movement method such as
		// LinkMovementMethod.
		termsTextView.setText(buildTermsText(termsTextView.getResources(), title));
	}
}
