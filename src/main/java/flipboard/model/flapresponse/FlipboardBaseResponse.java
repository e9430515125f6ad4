/*
 * Holds the common status, message, time and error fields that response types such as
 * ShortenSectionResponse and UnreadNotificationsResponse inherit.
 */
package flipboard.model.flapresponse;

import flipboard.json.JsonObject2;

public class FlipboardBaseResponse extends JsonObject2 {

    public boolean success;
    public int code;
    public String displaymessage;

    public long time;

    public int errorcode;
    public String errormessage;

}
