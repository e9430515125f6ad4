package flipboard.model;

import java.util.HashMap;

/**
 * The user's statistics as the server sends them (named counts and values), kept with the user
 * state. It is a map, so two statistics are equal when they hold the same entries; the user
 * state is saved again only when the server's statistics differ from the stored ones.
 */
public class UserStatistics extends HashMap<String, Object> {
}
