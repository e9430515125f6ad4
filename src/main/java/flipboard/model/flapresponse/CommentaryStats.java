/*
 * Holds the comment, like and share counts for an item, and compares two such records by value.
 */
package flipboard.model.flapresponse;

import flipboard.json.JsonObject2;

public class CommentaryStats extends JsonObject2 {
    public int commentCount;
    public int likeCount;
    public int shareCount;

    /**
     * The same reference, including two nulls, counts as equal. A single null is unequal.
     * Otherwise all three counts must match.
     */
    public static boolean areEqual(CommentaryStats a, CommentaryStats b) {
        if (a == b) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        return a.likeCount == b.likeCount
                && a.commentCount == b.commentCount
                && a.shareCount == b.shareCount;
    }
}
