/*
 * Generic response envelope carrying status, timing and error fields around a typed result
 * payload.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

public class FlapObjectResult<T> extends JsonObject2 {
    public int code;
    public long time;
    public boolean success;
    public String displaymessage;
    public String message;
    public int errorcode;
    public String errormessage;
    public T result;
}
