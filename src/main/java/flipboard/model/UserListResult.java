/*
 * A response model without logic: items holds the page's users as profile links, and the base
 * response carries the success and error state.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * One page of a list of users (followers, suggested people to follow, friends found on a
 * service): each user as the section link of their profile.
 */
public class UserListResult extends FlipboardBaseResponse {
    public List<FeedSectionLink> items;
    /**
     * Asks for the next page; null on the last page.
     */
    public String pageKey;
}
