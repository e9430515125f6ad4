/*
 * Record of one network request's timing, sizes, status and response, with helpers that classify a
 * URL as an API request or an ad API request.
 */
package flipboard.model;

import flipboard.json.JsonObject2;
import flipboard.service.FlapBaseUrlSettings;
import flipboard.service.FlintUrlOverrides;

import java.util.Map;

public class RequestLogEntry extends JsonObject2 {
	public long startTimeUTC;
	public String url;
	public long timeTakenMillis;
	public int statusCode;
	public long postBodySizeBytes;
	public String flJobId;
	public String httpMethod;
	public boolean finished;
	public long responseSizeBytes;
	public Map<String, Object> response;

	/**
	 * Resets every field to its Java default so the entry reads as fresh.
	 */
	public void clear() {
		this.startTimeUTC = 0;
		this.url = null;
		this.timeTakenMillis = 0;
		this.statusCode = 0;
		this.postBodySizeBytes = 0;
		this.flJobId = null;
		this.httpMethod = null;
		this.finished = false;
		this.responseSizeBytes = 0;
		this.response = null;
	}

	public boolean isFlipboardApiRequest() {
		return isFlipboardApiRequest(this.url);
	}

	public static boolean isFlipboardApiRequest(String url) {
		// Matches by substring: the API host (or the base URL in force) counts, but the static
		// CDN, tracker, bug-report and static paths are left out.
		return url != null
			&& (url.contains("app.example") || url.startsWith(FlapBaseUrlSettings.getBaseUrl()))
			&& !url.contains("cdn.app.example")
			&& !url.contains("tracker.example")
			&& !url.contains("https://bugbot.app.example")
			&& !url.contains("app.example/v1/static");
	}

	/**
	 * An ad request must first pass the API check, which also rejects a null URL, and then contain
	 * either the default or the currently set ad base URL.
	 */
	public static boolean isAdApiRequest(String url) {
		String prodBaseUrl = FlintUrlOverrides.getDefaultBaseUrl();
		String baseUrl = FlintUrlOverrides.getBaseUrl();
		return isFlipboardApiRequest(url) && (url.contains(prodBaseUrl) || url.contains(baseUrl));
	}

}
