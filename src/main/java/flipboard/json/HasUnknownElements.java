package flipboard.json;

import java.util.Map;

/**
 * Interface for an object that tracks unknown elements it received. Can be used in conjunction with
 * Json.registerTypes to keep fields that the data model does not declare.
 */
public interface HasUnknownElements {
    /**
     * Returns a map of all unknown items attached to this object.
     */
    Map<String, Object> getUnknownElements();

    /**
     * Sets a map of *all* unknown items for this object.
     */
    void setUnknownElements(Map<String, Object> unknownElements);
}
