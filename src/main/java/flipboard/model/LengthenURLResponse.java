/*
 * Response model for lengthening a URL: status fields plus a result holding the url, its type and
 * its link.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

public class LengthenURLResponse extends JsonObject2 {
    public int code;
    public int time;
    public boolean success;
    public Result result;

    public static class Result extends JsonObject2 {
        public String url;
        public String type;
        public String link;
    }
}
