/*
 * Declares an empty final class with no members of its own.
 */
package flipboard.notifications;

public final class NotificationConstants {
}
