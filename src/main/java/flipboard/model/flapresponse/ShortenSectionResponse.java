/*
 * Response that carries a result string and an optional meta object, whose permalink is read
 * through a getter that tolerates null.
 */
package flipboard.model.flapresponse;

import flipboard.json.JsonObject2;

public class ShortenSectionResponse extends FlipboardBaseResponse {

    public static class ShortenSectionResponseMeta extends JsonObject2 {
        public String permalink;
    }

    public ShortenSectionResponseMeta meta;

    public String result;

    /**
     * Returns null when meta is absent, so callers never need to check meta themselves.
     */
    public String getPermalink() {
        if (meta != null) {
            return meta.permalink;
        }
        return null;
    }
}
