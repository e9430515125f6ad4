/*
 * A response model without logic. contributors starts out as an empty list, so a newly built
 * response holds no people rather than a null list.
 */
package flipboard.model.flapresponse;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.Commentary;

/**
 * One page of the people of a magazine or a group (its contributors, members or experts), each
 * as a commentary entry with the person's name, picture and profile links.
 */
public class ContributorsResponse extends FlipboardBaseResponse {
    public List<Commentary> contributors = new ArrayList<>();
    /**
     * Asks for the next page; null on the last page.
     */
    public String pageKey;
}
