/*
 * Lets a host-name check report one of four outcomes, with NONE meaning nothing went wrong.
 */
package app.meldetor.ui

/**
 * Why checking an instance's host name failed, or NONE: no instance answers at that name, the
 * server could not be reached, or another error (whose text the server may send along).
 */
enum class ServiceErrorKind {
    NONE,
    NO_INSTANCE,
    CONNECTION,
    UNKNOWN,
}
