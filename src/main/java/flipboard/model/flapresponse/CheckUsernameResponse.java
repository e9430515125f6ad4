package flipboard.model.flapresponse;

/**
 * Answer to "is this username free": the username asked about and whether nobody uses it yet.
 */
public class CheckUsernameResponse extends FlipboardBaseResponse {

    public String username;
    public boolean available;
}
