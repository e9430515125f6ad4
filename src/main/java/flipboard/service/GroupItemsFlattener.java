/*
 * Adapts AdManager.streamItems to a java.util.function.Function, so a stream of page groups can be
 * flat-mapped into one stream of all their items.
 */
package flipboard.service;

import flipboard.gui.section.Group;

import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Turns a page group into the stream of its feed items, for collecting what is around an ad slot.
 */
public final class GroupItemsFlattener implements Function<Group, Stream<Object>> {
    @Override
    public Stream<Object> apply(Group group) {
        return AdManager.streamItems(group);
    }
}
