/*
 * Injects dependencies into a RequestLogFragment; implemented by the generated component.
 */
package app.requestlog;

public interface Injector {
    void inject(RequestLogFragment fragment);
}
