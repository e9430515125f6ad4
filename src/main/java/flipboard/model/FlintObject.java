/*
 * Response model holding a status code, time, success flag and a list of ads.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

import java.util.List;

/**
 * Flint object model.
 */
public class FlintObject extends JsonObject2 {

    public long time;
    public int code;
    public boolean success;
    public List<Ad> ads;
}
